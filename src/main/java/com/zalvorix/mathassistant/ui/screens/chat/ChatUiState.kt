package com.zalvorix.mathassistant.ui.screens.chat

import java.util.UUID

data class ChatUiState(
    val messages: List<Message> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val conversationId: String? = null,
    val selectedType: MessageType = MessageType.NORMAL,
    val userRole: UserRole = UserRole.CHILD,
)

data class Message(
    val content: String,
    val isUser: Boolean = false,
    val id: String = UUID.randomUUID().toString(),
    val imageUri: String? = null,
    val isLoading: Boolean = false,
)

/** 消息类型，以 message_type 传给 Dify */
enum class MessageType { NORMAL, PROGRESS, WEAKNESS, SUMMARY }

enum class UserRole { CHILD, TEACHER }
