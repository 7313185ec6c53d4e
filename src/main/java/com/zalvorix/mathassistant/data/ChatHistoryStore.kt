package com.zalvorix.mathassistant.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本机聊天记录 — SharedPreferences 中的 JSON，重启后仍在
 */
object ChatHistoryStore {

    private const val PREFS_NAME = "chat_history"
    private const val KEY_MESSAGES = "messages"
    private const val KEY_DIFY_CONVERSATION_ID = "dify_conversation_id"
    private const val KEY_BACKEND_CONVERSATION_ID = "backend_conversation_id"

    data class LocalMessage(
        val id: String,
        val content: String,
        val isUser: Boolean,
        val imageUri: String?,
        val timestamp: Long,
    )

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** A null id removes the stored one. */
    fun saveMessages(
        context: Context,
        messages: List<LocalMessage>,
        difyConversationId: String?,
        backendConversationId: Long?,
    ) {
        val array = JSONArray()
        messages.forEach {
            array.put(JSONObject().put("id", it.id).put("content", it.content).put("isUser", it.isUser)
                .put("imageUri", it.imageUri).put("timestamp", it.timestamp))
        }
        val editor = prefs(context).edit()
            .putString(KEY_MESSAGES, array.toString())
            .putString(KEY_DIFY_CONVERSATION_ID, difyConversationId)
        if (backendConversationId == null) editor.remove(KEY_BACKEND_CONVERSATION_ID)
        else editor.putLong(KEY_BACKEND_CONVERSATION_ID, backendConversationId)
        editor.apply()
    }

    fun loadMessages(context: Context): List<LocalMessage> {
        val array = JSONArray(prefs(context).getString(KEY_MESSAGES, null) ?: return emptyList())
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            LocalMessage(o.getString("id"), o.getString("content"), o.getBoolean("isUser"),
                o.stringOrNull("imageUri"), o.getLong("timestamp"))
        }
    }

    fun loadDifyConversationId(context: Context): String? =
        prefs(context).getString(KEY_DIFY_CONVERSATION_ID, null)

    fun loadBackendConversationId(context: Context): Long? {
        val prefs = prefs(context)
        return if (prefs.contains(KEY_BACKEND_CONVERSATION_ID)) prefs.getLong(KEY_BACKEND_CONVERSATION_ID, 0) else null
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
