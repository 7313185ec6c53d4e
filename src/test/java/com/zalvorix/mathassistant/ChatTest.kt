package com.zalvorix.mathassistant

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.zalvorix.mathassistant.data.ChatApiClient
import com.zalvorix.mathassistant.data.ChatHistoryStore
import com.zalvorix.mathassistant.data.UserManager
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatTest : AppTestBase() {
    private fun send(text: String) {
        // onNode fails unless exactly one node has a set-text action, so the screen must show a
        // single input field at this point.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        click("发送")
    }

    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        compose.onNodeWithContentDescription("发送错题照片").performClick()
        scenario.onActivity {
            val shadow = shadowOf(it)
            // The photo button must already have started an activity for a result; otherwise
            // nextStartedActivityForResult is null and this step fails.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test fun askShowsTheAnswerSavesItAndKeepsIt() {
        signIn()
        launch().use {
            waitFor("你好！我是林小雨")
            send("1+1等于几")
            // The Dify stub echoes the query as 你的问题：**…**, and MarkdownText drops the bold
            // markers, which gives this text.
            waitFor("你的问题：1+1等于几")
            compose.onNodeWithText("1+1等于几").assertExists()
            // Expects one user question and one answer saved to the backend. The test polls
            // because the save may land after the answer shows.
            await { backend.conversations.sumOf { it.messages.size } == 2 }
            val saved = backend.conversations.flatMap { it.messages }
            assertEquals(listOf(true, false), saved.map { it.isUser })
            assertEquals("1+1等于几", saved[0].content)
        }
        // With the backend stopped, the relaunch must still show the exchange, so it has to come
        // from local storage.
        backend.stop()
        launch().use { waitFor("你的问题：1+1等于几") }
    }

    @Test fun presetProgressSendsItsType() {
        signIn()
        launch().use {
            waitFor("你好！")
            click("今天学了什么")
            send("?")
            waitFor("今日学习记录")
            assertEquals(2, compose.onAllNodesWithText("今天学了什么").fetchSemanticsNodes().size)
            // The preset travels as inputs.message_type. The stub titles a PROGRESS answer 今日学习记录,
            // which is the text waited for above.
            assertEquals("PROGRESS", dify.requests.single().getJSONObject("inputs").getString("message_type"))
        }
    }

    @Test fun teacherRoleOffersTheSummaryAndIsKept() {
        signIn()
        launch().use {
            waitFor("你好！")
            click("老师")
            waitFor("课堂总结")
            compose.onNodeWithText("今天学了什么").assertDoesNotExist()
            assertEquals("TEACHER", UserManager.getUserRole(app))
            click("课堂总结")
            send("分数加法")
            waitFor("你的问题：总结：分数加法")
            // The summary preset prefixes the typed text with 总结：, and only one Dify request may
            // have been made.
            assertEquals("总结：分数加法", dify.requests.single().getString("query"))
        }
        // A fresh launch still offers the teacher preset, so the chosen role survives a restart.
        launch().use { waitFor("课堂总结") }
    }

    @Test fun photoReachesBothStandIns() {
        signIn()
        val picture = File(app.cacheDir, "wrong.png")
        // Writes a 40×30 PNG into the cache dir so the app can read it through a file Uri.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture)
        launch().use {
            waitFor("你好！")
            pick(it, Uri.fromFile(picture))
            waitFor("错题分析")
            compose.onNodeWithText("[图片]").assertExists()
            // The stub's answer lists each attachment as 图片 `name`，size 字节. The expected size is
            // read back from the Dify stub rather than from the PNG, while the backend upload
            // below must match the file byte for byte.
            val analysed = dify.files.values.single()
            waitFor("图片 photo.jpg，${analysed.bytes.size} 字节")
            await { backend.conversations.sumOf { it.messages.size } == 2 }
            assertArrayEquals(picture.readBytes(), backend.uploads.values.single().bytes)
            await { compose.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun failuresShowTheirMessagesAndKeepTheQuestion() {
        signIn()
        launch().use {
            waitFor("你好！")
            // Stopping Dify mid-test makes the next request fail to connect.
            dify.stop()
            send("你好")
            waitFor("服务暂时不可用，请稍后再试")
            compose.onNodeWithText("你好").assertExists()
            // Points at a file that was never written, so the image step must fail.
            pick(it, Uri.fromFile(File(app.cacheDir, "missing.jpg")))
            waitFor("图片识别失败，请重试")
        }
    }

    @Test fun openingTheChatShowsTheBackendConversation() {
        signIn()
        val token = UserManager.getToken(app)!!
        // Seeds the backend directly through the client with a conversation for student s2001 and
        // Dify id dify-1 holding one message. It also seeds a different local history under the
        // same Dify id, and the screen must show the backend's copy.
        val conversation = ChatApiClient.getOrCreateConversation(token, "s2001", "dify-1")
        ChatApiClient.saveMessage(token, conversation.id, "三角形内角和是多少", true, null, "s2001")
        ChatHistoryStore.saveMessages(app, listOf(ChatHistoryStore.LocalMessage("l1", "旧消息", true, null, 0)), "dify-1", null)
        launch().use {
            waitFor("三角形内角和是多少")
            compose.onNodeWithText("旧消息").assertDoesNotExist()
        }
    }
}
