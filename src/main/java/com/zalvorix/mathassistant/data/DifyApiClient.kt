package com.zalvorix.mathassistant.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dify 对话应用的服务 API 客户端
 */
object DifyApiClient {

    /** 服务地址与应用密钥，由设置、启动程序或测试指定 */
    var baseUrl = "http://localhost/v1"
    var apiKey = ""

    data class ChatMessage(
        val query: String,
        val userId: String,
        val conversationId: String?,
        val fileId: String? = null,
        val inputs: Map<String, String>,
    )

    data class ChatResponse(val answer: String, val conversationId: String)

    private fun request(path: String) =
        Request.Builder().url(baseUrl + path).header("Authorization", "Bearer $apiKey")

    fun sendMessage(message: ChatMessage): ChatResponse {
        val json = JSONObject()
            .put("inputs", JSONObject(message.inputs))
            .put("query", message.query)
            .put("response_mode", "blocking")
            .put("conversation_id", message.conversationId ?: "")
            .put("user", message.userId)
        if (message.fileId != null) {
            json.put("files", JSONArray().put(JSONObject().put("type", "image")
                .put("transfer_method", "local_file").put("upload_file_id", message.fileId)))
        }
        val reply = JSONObject(Http.text(request("/chat-messages").post(Http.jsonBody(json)).build()))
        return ChatResponse(reply.getString("answer"), reply.getString("conversation_id"))
    }

    /** Returns the id of the uploaded file. */
    fun uploadImage(bytes: ByteArray, userId: String): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "photo.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
            .addFormDataPart("user", userId)
            .build()
        return JSONObject(Http.text(request("/files/upload").post(body).build())).getString("id")
    }
}
