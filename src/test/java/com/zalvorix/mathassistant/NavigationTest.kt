package com.zalvorix.mathassistant

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.zalvorix.mathassistant.data.ChatHistoryStore
import com.zalvorix.mathassistant.data.ChatHistoryStore.LocalMessage
import com.zalvorix.mathassistant.data.UserManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationTest : AppTestBase() {
    private fun enter(field: String, text: String) = compose.onNodeWithText(field).run {
        performTextClearance()
        performTextInput(text)
    }

    @Test fun signInChecksTheFieldsAndTheAnswer() {
        launch().use {
            waitFor("登录")
            // Three attempts in order: empty fields, a password the backend refuses with 401, then
            // the right one.
            click("登录")
            waitFor("请输入账号和密码")
            enter("账号", "parent")
            enter("密码", "wrong")
            click("登录")
            waitFor("账号或密码错误")
            // Only the password is typed again; the account field keeps parent.
            enter("密码", "123456")
            click("登录")
            waitFor("你好！我是林小雨")
            assertTrue(UserManager.isLoggedIn(app))
        }
    }

    @Test fun tabsSwitchScreens() {
        signIn()
        launch().use {
            waitFor("你好！")
            click("学习进度")
            waitFor("错题本")
            click("我的")
            waitFor("退出登录")
            click("对话")
            waitFor("你好！")
        }
    }

    @Test fun profileShowsTheUserAndLogoutClearsTheSession() {
        signIn()
        // Local history seeded before launch must show in the chat, and logout must wipe it
        // together with the session.
        ChatHistoryStore.saveMessages(app, listOf(LocalMessage("1", "旧问题", true, null, 0)), null, null)
        launch().use {
            waitFor("旧问题")
            click("我的")
            waitFor("林妈妈")
            // These values come from the account that the backend stub returns at login for
            // parent.
            listOf("用户ID：u1001", "学生：林小雨（s2001）", "身份：家长").forEach { compose.onNodeWithText(it).assertExists() }
            click("退出登录")
            waitFor("登录")
            assertFalse(UserManager.isLoggedIn(app))
            assertTrue(ChatHistoryStore.loadMessages(app).isEmpty())
        }
    }

    @Test fun progressCountsAndListsThePhotos() {
        signIn()
        // Seeds four messages: a text question, a photo sent as [图片] with an image Uri, and an
        // answer to each. The screen must count 1 photo and 1 question, so the photo message is
        // not counted as a question.
        ChatHistoryStore.saveMessages(app, listOf(
            LocalMessage("1", "3+4=?", true, null, 0), LocalMessage("2", "等于 7", false, null, 0),
            LocalMessage("3", "[图片]", true, "file:///missing.jpg", 0), LocalMessage("4", "约分错了", false, null, 0)), null, null)
        launch().use {
            waitFor("约分错了")
            click("学习进度")
            waitFor("错题照片 1 张")
            compose.onNodeWithText("提问 1 次").assertExists()
            compose.onNodeWithText("约分错了").assertExists()
        }
    }
}
