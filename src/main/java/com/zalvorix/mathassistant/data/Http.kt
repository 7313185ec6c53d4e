package com.zalvorix.mathassistant.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 后端与 Dify 共用的 HTTP 客户端 */
internal object Http {
    val client: OkHttpClient = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

    fun jsonBody(json: JSONObject): RequestBody =
        json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

    /** The body of a 2xx answer; any other answer throws with the server's message when it gives one. */
    fun bytes(request: Request): ByteArray = client.newCall(request).execute().use { response ->
        val body = response.body?.bytes() ?: ByteArray(0)
        if (!response.isSuccessful) {
            val message = runCatching { JSONObject(String(body)).getString("message") }.getOrNull()
            throw IOException(message ?: "HTTP ${response.code}")
        }
        body
    }

    fun text(request: Request): String = String(bytes(request))
}

/** JSONObject.put drops a null value, so a missing key reads back as null. */
internal fun JSONObject.stringOrNull(key: String) = if (has(key)) getString(key) else null
