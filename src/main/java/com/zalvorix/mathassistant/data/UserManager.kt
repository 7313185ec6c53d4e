/*
 * Stores and reads the login session in the private "user_session" SharedPreferences file, which
 * every method opens by name, so writes from saveLogin, saveUserRole and logout are seen by the
 * readers. A session counts only while a non-empty token is stored; getUserInfo and isLoggedIn
 * both depend on it. logout wipes every key, the role included, then calls ChatHistoryStore.clear.
 */
package com.zalvorix.mathassistant.data

import android.content.Context

/**
 * 用户登录会话管理 — SharedPreferences 持久化
 */
object UserManager {

    private const val PREFS_NAME = "user_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_REAL_NAME = "real_name"
    private const val KEY_STUDENT_ID = "student_id"
    private const val KEY_STUDENT_NAME = "student_name"

    /**
     * studentId and studentName may be null; they round-trip through empty strings in storage.
     */
    data class UserInfo(
        val token: String,
        val userId: String,
        val realName: String,
        val studentId: String?,
        val studentName: String?,
    )

    /**
     * Null student fields are stored as "" so getUserInfo can map them back to null; apply()
     * updates memory at once and writes to disk asynchronously.
     */
    fun saveLogin(context: Context, info: UserInfo) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_TOKEN, info.token)
            .putString(KEY_USER_ID, info.userId)
            .putString(KEY_REAL_NAME, info.realName)
            .putString(KEY_STUDENT_ID, info.studentId ?: "")
            .putString(KEY_STUDENT_NAME, info.studentName ?: "")
            .apply()
    }

    fun getToken(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A token stored as "" reads back as null.
        return prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotEmpty() }
    }

    fun getUserInfo(context: Context): UserInfo? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val token = prefs.getString(KEY_TOKEN, null)
        // Without a token no UserInfo is built, even if other keys remain.
        if (token.isNullOrEmpty()) return null
        // Missing userId or realName become ""; a studentId saved as null is stored as "" and
        // returned as null.
        return UserInfo(
            token = token,
            userId = prefs.getString(KEY_USER_ID, "") ?: "",
            realName = prefs.getString(KEY_REAL_NAME, "") ?: "",
            studentId = prefs.getString(KEY_STUDENT_ID, "")?.ifEmpty { null },
            studentName = prefs.getString(KEY_STUDENT_NAME, "")?.ifEmpty { null },
        )
    }

    fun logout(context: Context) {
        // clear() removes every key in the file, including KEY_ROLE.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
        ChatHistoryStore.clear(context)
    }

    fun isLoggedIn(context: Context): Boolean {
        return !getToken(context).isNullOrEmpty()
    }

    /**
     * The role lives in the same file but outside UserInfo, so saveLogin leaves it unchanged.
     */
    private const val KEY_ROLE = "user_role"

    fun saveUserRole(context: Context, role: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_ROLE, role).apply()
    }

    /**
     * Null until saveUserRole is called, and again after logout.
     */
    fun getUserRole(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_ROLE, null)
    }
}
