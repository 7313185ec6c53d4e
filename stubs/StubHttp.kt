// Stand-in support, not part of the app: the HTTP plumbing that the stand-in servers in stubs/ share
// (com.sun.net.httpserver on 127.0.0.1, JSON answers, bearer tokens, multipart form data).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

/** Starts a server on 127.0.0.1 with a port of its own choosing. */
fun serve(handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            try {
                handler(exchange)
            } catch (e: Exception) {
                exchange.json(500, message(e.toString()))
            } finally {
                exchange.close()
            }
        }
        start()
    }

fun message(text: String): JSONObject = JSONObject().put("message", text)

fun HttpExchange.send(code: Int, bytes: ByteArray, type: String) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.write(bytes)
}

fun HttpExchange.json(code: Int, body: Any) =
    send(code, body.toString().toByteArray(), "application/json; charset=utf-8")

fun HttpExchange.bearer(): String? = requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

fun HttpExchange.jsonBody(): JSONObject = JSONObject(String(requestBody.readBytes()))

class Part(val fileName: String?, val type: String?, val data: ByteArray)

/** The parts of a multipart/form-data body by name. */
fun HttpExchange.multipart(): Map<String, Part> {
    val boundary = "--" + requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
    // ISO-8859-1 keeps each byte as one char, so binary parts come back unchanged.
    val text = String(requestBody.readBytes(), Charsets.ISO_8859_1)
    return text.split(boundary).drop(1).dropLast(1).associate { raw ->
        val head = raw.substringBefore("\r\n\r\n")
        val data = raw.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        fun header(pattern: String) = Regex(pattern, RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)
        header("; name=\"([^\"]*)\"")!! to Part(header("filename=\"([^\"]*)\""), header("Content-Type: *(\\S+)"), data)
    }
}
