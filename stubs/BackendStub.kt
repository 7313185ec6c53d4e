// Stand-in for the app's own backend, not part of the app (a plain stand-in for its sign-in): accounts
// from stubs/accounts.tsv, tokens, conversations, messages and uploads kept in memory, and the update
// endpoint with the release that its caller sets up. Serves /api on 127.0.0.1.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(accountsFile: File = File("stubs/accounts.tsv")) {
    class Account(val username: String, val password: String, val userId: String, val realName: String,
                  val studentId: String?, val studentName: String?)
    class Record(val id: Long, val content: String, val isUser: Boolean, val imageUri: String?)
    class Conversation(val id: Long, val userId: String, val studentId: String?, val difyConversationId: String?) {
        val messages = CopyOnWriteArrayList<Record>()
    }
    class Release(val versionCode: Long, val versionName: String, val releaseNotes: String, val apk: ByteArray)
    class Upload(val type: String, val bytes: ByteArray)

    private val accounts = accountsFile.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map {
        val f = it.split('\t')
        Account(f[0], f[1], f[2], f[3], f.getOrNull(4)?.ifEmpty { null }, f.getOrNull(5)?.ifEmpty { null })
    }
    private val sessions = ConcurrentHashMap<String, Account>()
    private val ids = AtomicLong()
    val conversations = CopyOnWriteArrayList<Conversation>()
    val uploads = ConcurrentHashMap<String, Upload>()
    /** What the update endpoint offers; none until the caller sets one. */
    @Volatile var release: Release? = null
    private val server = serve(::handle)
    val url get() = "http://127.0.0.1:${server.address.port}/api"

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api")
        val get = ex.requestMethod == "GET"
        val release = release
        when {
            path == "/auth/login" -> return login(ex, ex.jsonBody())
            get && path == "/app/version/latest" -> return if (release == null) ex.json(404, message("暂无发布版本"))
            else ex.json(200, JSONObject().put("versionCode", release.versionCode).put("versionName", release.versionName)
                .put("releaseNotes", release.releaseNotes).put("downloadUrl", "$url/app/download/${release.versionCode}.apk"))
            get && path == "/app/download/${release?.versionCode}.apk" ->
                return ex.send(200, release!!.apk, "application/vnd.android.package-archive")
            get && path.startsWith("/files/") -> {
                val upload = uploads[path.removePrefix("/files/")] ?: return ex.json(404, message("文件不存在"))
                return ex.send(200, upload.bytes, upload.type)
            }
        }
        val account = sessions[ex.bearer()] ?: return ex.json(401, message("未登录或登录已过期"))
        val messagesOf = Regex("/conversations/(\\d+)/messages").matchEntire(path)?.groupValues?.get(1)?.toLong()
        when {
            path == "/conversations" -> {
                val body = ex.jsonBody()
                val dify = body.optString("difyConversationId").ifEmpty { null }
                val conversation = conversations.firstOrNull { it.userId == account.userId && it.difyConversationId == dify }
                    ?: Conversation(ids.incrementAndGet(), account.userId, body.optString("studentId").ifEmpty { null }, dify)
                        .also { conversations += it }
                ex.json(200, JSONObject().put("id", conversation.id))
            }
            messagesOf != null -> {
                val conversation = conversations.firstOrNull { it.id == messagesOf && it.userId == account.userId }
                    ?: return ex.json(404, message("对话不存在"))
                if (get) {
                    val array = JSONArray()
                    conversation.messages.forEach {
                        array.put(JSONObject().put("id", it.id).put("content", it.content).put("isUser", it.isUser).put("imageUri", it.imageUri))
                    }
                    ex.json(200, array)
                } else {
                    val body = ex.jsonBody()
                    val record = Record(ids.incrementAndGet(), body.getString("content"), body.getBoolean("isUser"),
                        body.optString("imageUri").ifEmpty { null })
                    conversation.messages += record
                    ex.json(200, JSONObject().put("id", record.id))
                }
            }
            path == "/uploads" -> {
                val file = ex.multipart()["file"] ?: return ex.json(400, message("没有文件"))
                val name = UUID.randomUUID().toString()
                uploads[name] = Upload(file.type ?: "application/octet-stream", file.data)
                ex.json(200, JSONObject().put("url", "$url/files/$name"))
            }
            else -> ex.json(404, message("Not found"))
        }
    }

    private fun login(ex: HttpExchange, body: JSONObject) {
        val account = accounts.firstOrNull { it.username == body.optString("username") && it.password == body.optString("password") }
            ?: return ex.json(401, message("账号或密码错误"))
        val token = UUID.randomUUID().toString()
        sessions[token] = account
        ex.json(200, JSONObject().put("token", token).put("userId", account.userId).put("realName", account.realName)
            .put("studentId", account.studentId).put("studentName", account.studentName))
    }
}
