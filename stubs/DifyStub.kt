// Stand-in for a Dify chat app's service API, not part of the app (an LLM service can't be had here):
// POST /v1/chat-messages and POST /v1/files/upload on 127.0.0.1. It checks the bearer key, keeps
// conversations and uploaded files, and computes its Markdown answer from the request.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class DifyStub(val apiKey: String = "app-stub-key") {
    class UploadedFile(val id: String, val name: String, val user: String, val bytes: ByteArray)

    val files = ConcurrentHashMap<String, UploadedFile>()
    /** The queries of each conversation, by conversation id. */
    val conversations = ConcurrentHashMap<String, MutableList<String>>()
    /** Every chat-messages request as it was received. */
    val requests = CopyOnWriteArrayList<JSONObject>()
    private val server = serve(::handle)
    val url get() = "http://127.0.0.1:${server.address.port}/v1"

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        if (ex.bearer() != apiKey) return ex.json(401, message("Access token is invalid"))
        when (ex.requestMethod + " " + ex.requestURI.path) {
            "POST /v1/files/upload" -> {
                val parts = ex.multipart()
                val file = parts["file"] ?: return ex.json(400, message("No file uploaded"))
                val uploaded = UploadedFile(UUID.randomUUID().toString(), file.fileName ?: "file",
                    parts["user"]?.data?.let { String(it) } ?: "", file.data)
                files[uploaded.id] = uploaded
                // Dify's upload answer also carries fields such as extension, mime_type,
                // created_by and created_at; this stub sends only id, name and size.
                ex.json(201, JSONObject().put("id", uploaded.id).put("name", uploaded.name).put("size", file.data.size))
            }
            "POST /v1/chat-messages" -> chat(ex, ex.jsonBody())
            else -> ex.json(404, message("Not found"))
        }
    }

    private fun chat(ex: HttpExchange, request: JSONObject) {
        requests += request
        val given = request.optString("conversation_id")
        val id = given.ifEmpty { UUID.randomUUID().toString() }
        val history = if (given.isEmpty()) conversations.getOrPut(id) { CopyOnWriteArrayList() }
        else conversations[id] ?: return ex.json(404, message("Conversation Not Exists."))
        val fileList = request.optJSONArray("files")
        val attached = (0 until (fileList?.length() ?: 0)).map { i ->
            val fileId = fileList!!.getJSONObject(i).getString("upload_file_id")
            files[fileId] ?: return ex.json(400, message("File $fileId not found"))
        }
        val query = request.getString("query")
        history += query
        val type = request.optJSONObject("inputs")?.optString("message_type").orEmpty()
        val answer = buildString {
            append("## ").append(TITLES[type] ?: "解答").append('\n')
            append("你的问题：**").append(query).append("**\n")
            attached.forEach { append("- 图片 `").append(it.name).append("`，").append(it.bytes.size).append(" 字节\n") }
            append("- 本次对话的第 ").append(history.size).append(" 个问题")
        }
        // Dify's blocking answer also carries event, mode, metadata and created_at, but this stub
        // sends only the answer and the two ids. It also doesn't require the user field that Dify
        // asks for.
        ex.json(200, JSONObject().put("answer", answer).put("conversation_id", id)
            .put("message_id", UUID.randomUUID().toString()))
    }

    private companion object {
        val TITLES = mapOf("PROGRESS" to "今日学习记录", "WEAKNESS" to "薄弱知识点", "SUMMARY" to "课堂总结",
            "ERROR_PHOTO" to "错题分析")
    }
}
