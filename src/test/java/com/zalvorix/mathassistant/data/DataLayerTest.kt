package com.zalvorix.mathassistant.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zalvorix.mathassistant.data.ChatHistoryStore.LocalMessage
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub
import stubs.DifyStub

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @Test fun historyRoundTripKeepsNullIds() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // One message has an image Uri and one has none. Saving with both conversation ids and
        // then again with nulls checks that the ids are stored and that a null id comes back as
        // null.
        val messages = listOf(LocalMessage("a", "问题", true, "content://x/1", 5), LocalMessage("b", "回答", false, null, 6))
        ChatHistoryStore.saveMessages(app, messages, "conv", 42)
        assertEquals(messages, ChatHistoryStore.loadMessages(app))
        assertEquals("conv", ChatHistoryStore.loadDifyConversationId(app))
        assertEquals(42L, ChatHistoryStore.loadBackendConversationId(app))
        ChatHistoryStore.saveMessages(app, messages, null, null)
        assertNull(ChatHistoryStore.loadDifyConversationId(app))
        assertNull(ChatHistoryStore.loadBackendConversationId(app))
        ChatHistoryStore.clear(app)
        assertTrue(ChatHistoryStore.loadMessages(app).isEmpty())
    }

    @Test fun refusedLoginThrowsTheServersMessage() {
        val backend = BackendStub()
        ChatApiClient.baseUrl = backend.url
        val e = assertThrows(IOException::class.java) { ChatApiClient.login("parent", "wrong") }
        backend.stop()
        // The exception must carry the backend's JSON message for the 401.
        assertEquals("账号或密码错误", e.message)
    }

    @Test fun difyErrorAnswersThrow() {
        val dify = DifyStub()
        DifyApiClient.baseUrl = dify.url
        // Three failures in turn: a key the Dify stub rejects with 401, an unknown conversation id
        // giving 404, and an unknown file id giving 400. Each must surface as IOException.
        DifyApiClient.apiKey = "app-wrong"
        val question = DifyApiClient.ChatMessage("1+1", "u1", null, inputs = emptyMap())
        assertThrows(IOException::class.java) { DifyApiClient.sendMessage(question) }
        DifyApiClient.apiKey = dify.apiKey
        assertThrows(IOException::class.java) { DifyApiClient.sendMessage(question.copy(conversationId = "unknown")) }
        assertThrows(IOException::class.java) { DifyApiClient.sendMessage(question.copy(fileId = "unknown")) }
        dify.stop()
    }
}
