package com.zalvorix.mathassistant.data

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 应用后端客户端：登录、对话记录、图片上传
 */
object ChatApiClient {

    /** 后端地址，由设置、启动程序或测试指定 */
    var baseUrl = "http://localhost:8080/api"

    data class Conversation(val id: Long)

    data class ChatRecord(val id: Long, val content: String, val isUser: Boolean, val imageUri: String?)

    private fun request(token: String?, path: String) = Request.Builder().url(baseUrl + path)
        .apply { if (token != null) header("Authorization", "Bearer $token") }

    /** A refused login throws with the server's message. */
    fun login(username: String, password: String): UserManager.UserInfo {
        val body = JSONObject().put("username", username).put("password", password)
        val o = JSONObject(Http.text(request(null, "/auth/login").post(Http.jsonBody(body)).build()))
        return UserManager.UserInfo(o.getString("token"), o.getString("userId"), o.getString("realName"),
            o.stringOrNull("studentId"), o.stringOrNull("studentName"))
    }

    /** The conversation bound to this Dify conversation for this user; the backend creates it when there is none. */
    fun getOrCreateConversation(token: String, studentId: String?, difyConversationId: String?): Conversation {
        val body = JSONObject().put("studentId", studentId).put("difyConversationId", difyConversationId)
        val o = JSONObject(Http.text(request(token, "/conversations").post(Http.jsonBody(body)).build()))
        return Conversation(o.getLong("id"))
    }

    fun getMessages(token: String, conversationId: Long): List<ChatRecord> {
        val array = JSONArray(Http.text(request(token, "/conversations/$conversationId/messages").build()))
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            ChatRecord(o.getLong("id"), o.getString("content"), o.getBoolean("isUser"), o.stringOrNull("imageUri"))
        }
    }

    fun saveMessage(token: String, conversationId: Long, content: String, isUser: Boolean, imageUri: String?, studentId: String?) {
        val body = JSONObject().put("content", content).put("isUser", isUser)
            .put("imageUri", imageUri).put("studentId", studentId)
        Http.text(request(token, "/conversations/$conversationId/messages").post(Http.jsonBody(body)).build())
    }

    /** Uploads the picture behind [uri] and returns the URL where the backend serves it. */
    fun uploadImage(token: String, context: Context, uri: Uri): String {
        val resolver = context.contentResolver
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("无法读取图片")
        val type = (resolver.getType(uri) ?: "image/jpeg").toMediaType()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", uri.lastPathSegment ?: "photo.jpg", bytes.toRequestBody(type))
            .build()
        return JSONObject(Http.text(request(token, "/uploads").post(body).build())).getString("url")
    }
}
