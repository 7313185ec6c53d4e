/*
 * Holds the chat screen's state and sends messages to the Dify assistant, keeping a local copy and
 * a backend copy of the conversation. On construction it reads the user identity and role, shows
 * the locally stored history, then tries to replace it with the backend's message list. Each text
 * or image send follows the same path: append the user message plus a loading placeholder, save
 * locally, call Dify on the IO dispatcher, then swap the placeholder for the answer or an error
 * text and save again. Only successful sends are then mirrored to the backend. Backend failures
 * are swallowed, so the local history is what the user keeps seeing.
 */
package com.zalvorix.mathassistant.ui.screens.chat

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalvorix.mathassistant.data.ChatApiClient
import com.zalvorix.mathassistant.data.ChatHistoryStore
import com.zalvorix.mathassistant.data.DifyApiClient
import com.zalvorix.mathassistant.data.UserManager
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    // UI 状态
    private val _uiState = MutableStateFlow(ChatUiState())
    /**
     * Read-only view for the UI; every change in this class replaces the whole state through copy
     * on _uiState.value.
     */
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    // 用户身份（从 UserManager 读取）
    private var token: String? = null
    /**
     * Stays null when UserManager has no info, and then nothing is synced or saved to the backend.
     */
    private var studentId: String? = null
    private var studentName: String? = null

    // 后端对话 ID
    private var backendConvId: Long? = null

    /**
     * Identity is read before loadLocalHistory because the greeting uses studentName and
     * syncWithBackend needs token; only the exact role string "TEACHER" gives TEACHER, and
     * anything else, null included, gives CHILD.
     */
    init {
        val info = UserManager.getUserInfo(application)
        token = info?.token
        studentId = info?.studentId
        studentName = info?.studentName
        _uiState.value = _uiState.value.copy(
            userRole = if (UserManager.getUserRole(application) == "TEACHER")
                UserRole.TEACHER else UserRole.CHILD
        )
        // 先加载本地历史，再从后端同步最新数据
        loadLocalHistory()
        // Runs after the local load so that the stored Dify conversation id is already in state
        // when the backend conversation is looked up.
        syncWithBackend()
    }

    private fun loadLocalHistory() {
        val app = getApplication<Application>()
        val locals = ChatHistoryStore.loadMessages(app)
        // This id reaches the state only when there are local messages; with an empty history the
        // state keeps a null conversationId.
        val convId = ChatHistoryStore.loadDifyConversationId(app)
        backendConvId = ChatHistoryStore.loadBackendConversationId(app)
        if (locals.isNotEmpty()) {
            val msgs = locals.map { Message(content = it.content, isUser = it.isUser, id = it.id, imageUri = it.imageUri) }
            _uiState.value = _uiState.value.copy(messages = msgs, conversationId = convId)
        } else {
            // An empty history shows one greeting message, with a fixed fallback name when
            // studentName is null.
            _uiState.value = _uiState.value.copy(messages = listOf(
                Message(content = "你好！我是${studentName ?: "林小雨"}的数学学习助手（王老师创建）。\n\n你可以：\n• 拍错题照片发给我，自动记录到错题本\n• 问「今天学了啥」查看最近教学记录\n• 问「孩子哪里薄弱」查看薄弱知识点\n• 问「在家怎么配合」获取家长陪伴建议")))
        }
    }

    /** 从后端对话 API 拉取最新消息记录和会话 ID */
    private fun syncWithBackend() {
        // Without a token the backend is never contacted and the local history stands.
        val t = token ?: return
        viewModelScope.launch {
            try {
                // 获取或创建后端对话
                val conv = withContext(Dispatchers.IO) {
                    ChatApiClient.getOrCreateConversation(t, studentId, _uiState.value.conversationId)
                }
                backendConvId = conv.id
                // 同步消息记录
                val msgs = withContext(Dispatchers.IO) {
                    ChatApiClient.getMessages(t, conv.id)
                }
                // An empty backend list leaves the local messages untouched, so a newly created
                // backend conversation does not wipe them; backend ids are turned into strings to
                // fit Message.
                if (msgs.isNotEmpty()) {
                    val local = msgs.map { Message(content = it.content, isUser = it.isUser, id = it.id.toString(), imageUri = it.imageUri) }
                    _uiState.value = _uiState.value.copy(messages = local)
                    // 同步后也刷新本地缓存
                    saveLocalHistory()
                }
            } catch (_: Exception) {
                // 后端不可用时保持本地历史
            }
        }
    }

    private fun saveLocalHistory() {
        val app = getApplication<Application>()
        // Every message is stamped with the current time at each save, not with the time it was
        // sent.
        val locals = _uiState.value.messages.map {
            ChatHistoryStore.LocalMessage(it.id, it.content, it.isUser, it.imageUri, System.currentTimeMillis())
        }
        // Stores the messages together with both conversation ids, the Dify one from state and the
        // backend one.
        ChatHistoryStore.saveMessages(app, locals, _uiState.value.conversationId, backendConvId)
    }

    /** 保存消息到后端 */
    private fun saveToBackend(userMsg: Message, botMsg: Message, difyConvId: String?, imageUri: String? = null) {
        val t = token ?: return
        val sid = studentId
        viewModelScope.launch {
            try {
                // 确保后端对话已创建
                val conv = withContext(Dispatchers.IO) {
                    // The backend conversation is looked up again on each save, keyed by the Dify
                    // conversation id of this reply.
                    ChatApiClient.getOrCreateConversation(t, sid, difyConvId)
                }
                backendConvId = conv.id
                // 保存用户消息
                withContext(Dispatchers.IO) {
                    // The user message is saved before the reply, so a failure here means neither
                    // message reaches the backend.
                    ChatApiClient.saveMessage(t, conv.id, userMsg.content, true, imageUri, sid)
                }
                // 保存 AI 回复
                withContext(Dispatchers.IO) {
                    ChatApiClient.saveMessage(t, conv.id, botMsg.content, false, null, sid)
                }
            } catch (_: Exception) {
                // 后端保存失败不影响用户使用
            }
        }
    }

    /** 切换预设消息类型 */
    fun selectMessageType(type: MessageType) {
        _uiState.value = _uiState.value.copy(selectedType = type)
    }

    /** 切换用户身份 */
    fun selectUserRole(role: UserRole) {
        _uiState.value = _uiState.value.copy(userRole = role)
        // The role is stored by enum name, which init maps back only when it equals "TEACHER".
        UserManager.saveUserRole(getApplication(), role.name)
    }

    /**
     * The default type is read from state at call time, so it is the type currently selected in
     * the UI.
     */
    fun sendTextMessage(text: String, type: MessageType = _uiState.value.selectedType) {
        // Blank input is dropped even for preset types that would replace the text.
        if (text.isBlank()) return

        // 预设快捷按钮：自动替换消息文本
        val displayText = when (type) {
            // Only the displayed text is replaced; the query sent below is still built from the
            // original text.
            MessageType.PROGRESS -> "今天学了什么"
            MessageType.WEAKNESS -> "孩子哪里薄弱"
            else -> text
        }

        val userMessage = Message(content = displayText, isUser = true)
        // isLoading marks the placeholder so the later filterNot removes it; that filter drops
        // every loading message, including one left by another send still in progress.
        val loadingMessage = Message(content = "正在思考中...", isUser = false, isLoading = true)
        _uiState.value = _uiState.value.copy(
            messages = _uiState.value.messages + userMessage + loadingMessage,
            isLoading = true, error = null
        )
        // Saved before the request, so the user's message survives even if the call fails.
        saveLocalHistory()

        viewModelScope.launch {
            try {
                // SUMMARY 类型：在消息前加「总结：」前缀
                val queryText = if (type == MessageType.SUMMARY) "总结：$text" else text

                // 构建 Dify inputs 传入消息类型
                val inputs = mapOf("message_type" to type.name)

                val response = withContext(Dispatchers.IO) {
                    val si = UserManager.getUserInfo(getApplication())
                    val uid = si?.userId ?: "android-user"
                    DifyApiClient.sendMessage(
                        DifyApiClient.ChatMessage(
                            query = queryText,
                            userId = uid,
                            conversationId = _uiState.value.conversationId,
                            inputs = inputs
                        )
                    )
                }
                // Removing the placeholder and adding the reply happen in one state update, so the
                // UI never shows both at once.
                val botMessage = Message(content = response.answer, isUser = false)
                _uiState.value = _uiState.value.copy(
                    messages = _uiState.value.messages.filterNot { it.isLoading } + botMessage,
                    isLoading = false,
                    conversationId = response.conversationId
                )
                saveLocalHistory()
                saveToBackend(userMessage, botMessage, response.conversationId)
            } catch (e: Exception) {
                // On failure the placeholder becomes a fixed error text, e.message goes to
                // state.error, and nothing is sent to the backend.
                val errorMessage = Message(content = "服务暂时不可用，请稍后再试", isUser = false)
                _uiState.value = _uiState.value.copy(
                    messages = _uiState.value.messages.filterNot { it.isLoading } + errorMessage,
                    isLoading = false, error = e.message
                )
                saveLocalHistory()
            }
        }
    }

    fun sendImageMessage(uri: Uri) {
        val context = getApplication<Application>()
        val loadingMessage = Message(content = "正在识别图片...", isUser = false, imageUri = uri.toString(), isLoading = true)
        val userMessage = Message(content = "[图片]", isUser = true, imageUri = uri.toString())
        _uiState.value = _uiState.value.copy(
            messages = _uiState.value.messages + userMessage + loadingMessage,
            isLoading = true, error = null
        )
        saveLocalHistory()

        viewModelScope.launch {
            try {
                val imageBytes = withContext(Dispatchers.IO) {
                    // JPEG quality 95; decoding and compressing run off the main thread.
                    uriToJpegBytes(getApplication(), uri, 95)
                }
                // 上传图片到后端（失败不影响主流程）
                val t = token
                var uploadedImageUrl: String? = null
                if (t != null) {
                    try {
                        // An upload failure leaves this null, and the local URI string is used
                        // instead.
                        uploadedImageUrl = withContext(Dispatchers.IO) {
                            ChatApiClient.uploadImage(t, context, uri)
                        }
                    } catch (_: Exception) {
                        // 图片上传失败，继续使用本地 URI
                    }
                }

                val info = UserManager.getUserInfo(getApplication())
                val uid = info?.userId ?: "android-user"

                // 上传到 Dify 用于分析
                val fileId = withContext(Dispatchers.IO) {
                    // Dify receives the compressed bytes rather than the URI and returns a file id
                    // that is attached to the message.
                    DifyApiClient.uploadImage(imageBytes, uid)
                }
                val queryText = "请识别照片中的错题并分析"

                val inputs = mapOf("message_type" to "ERROR_PHOTO")
                val response = withContext(Dispatchers.IO) {
                    DifyApiClient.sendMessage(
                        DifyApiClient.ChatMessage(
                            query = queryText,
                            userId = uid,
                            conversationId = _uiState.value.conversationId,
                            fileId = fileId,
                            inputs = inputs
                        )
                    )
                }
                val url = uploadedImageUrl ?: uri.toString()
                val botMessage = Message(content = response.answer, isUser = false)
                // The copy keeps the same id, so the filter below can remove the original; for
                // example [A, U, L] becomes [A] + U' + B, moving the user message to just before
                // the reply.
                val uploadedMsg = userMessage.copy(imageUri = url)
                _uiState.value = _uiState.value.copy(
                    messages = _uiState.value.messages.filterNot { it.isLoading }.filterNot { it.id == userMessage.id } + uploadedMsg + botMessage,
                    isLoading = false, conversationId = response.conversationId
                )
                saveLocalHistory()
                // 保存到后端（使用上传后的图片 URL）
                saveToBackend(uploadedMsg, botMessage, response.conversationId, imageUri = url)
            } catch (e: Exception) {
                // The user's image message stays in the list with its local URI; only the
                // placeholder is replaced.
                val errorMessage = Message(content = "图片识别失败，请重试", isUser = false)
                _uiState.value = _uiState.value.copy(
                    messages = _uiState.value.messages.filterNot { it.isLoading } + errorMessage,
                    isLoading = false, error = e.message
                )
                saveLocalHistory()
            }
        }
    }

    /**
     * Decodes in two passes, first reading only the bounds and then decoding with a sample size,
     * so large photos are never fully loaded into memory.
     */
    private fun uriToJpegBytes(
        context: Context,
        uri: Uri,
        quality: Int
    ): ByteArray {
        val maxDim = 2048
        var stream = context.contentResolver.openInputStream(uri)
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeStream(stream, null, opts)
        stream?.close()
        // 按 2 的倍数缩小采样，直到宽高都不超过上限
        var sampleSize = 1
        // Integer division is used; a 5000×3000 image gives 5000 > 2048, so 2; 2500 > 2048, so 4;
        // then 1250 and 750 fit, so sampleSize is 4. If the bounds could not be read, outWidth and
        // outHeight are -1 and the loop stops at 1.
        while (opts.outWidth / sampleSize > maxDim || opts.outHeight / sampleSize > maxDim) {
            sampleSize *= 2
        }
        // The first stream was consumed and closed by the bounds pass, so a fresh one is opened.
        stream = context.contentResolver.openInputStream(uri)
        val bitmap: Bitmap = stream.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            })
        } ?: throw IllegalArgumentException("无法解析图片")
        ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            // Returning from inside use still closes the output stream.
            return out.toByteArray()
        }
    }
}
