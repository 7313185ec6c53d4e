package com.zalvorix.mathassistant.ui.screens.progress

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalvorix.mathassistant.data.ChatHistoryStore
import com.zalvorix.mathassistant.ui.screens.chat.MarkdownText
import com.zalvorix.mathassistant.ui.screens.chat.MessageImage

/** 学习进度：本机聊天记录中的提问次数、错题照片与错题本 */
@Composable
fun ProgressScreen() {
    val context = LocalContext.current
    val messages = remember { ChatHistoryStore.loadMessages(context) }
    val questions = messages.count { it.isUser && it.imageUri == null }
    // Each photo with the assistant's reply that directly follows it.
    val mistakes = messages.withIndex().filter { it.value.isUser && it.value.imageUri != null }
        .map { (i, photo) -> photo to messages.getOrNull(i + 1)?.takeIf { !it.isUser } }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("学习进度", style = MaterialTheme.typography.headlineSmall)
        Text("提问 $questions 次")
        Text("错题照片 ${mistakes.size} 张")
        Text("错题本", style = MaterialTheme.typography.titleMedium)
        if (mistakes.isEmpty()) {
            Text("还没有错题，拍照发给助手后会记在这里")
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(mistakes) { (photo, reply) ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            MessageImage(photo.imageUri!!)
                            MarkdownText(reply?.content ?: "暂无解析")
                        }
                    }
                }
            }
        }
    }
}
