package com.zalvorix.mathassistant

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.zalvorix.mathassistant.data.ChatApiClient
import com.zalvorix.mathassistant.data.DifyApiClient
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import stubs.DifyStub

/**
 * The app's start: the stand-ins from stubs/ on 127.0.0.1, MainActivity under Robolectric, and the
 * texts that its windows show. Run it with `mvn -B test -Dtest=AppStartTest`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test fun start() {
        val backend = BackendStub()
        val dify = DifyStub()
        // The dialog title is built from the release name, so versionName 1.1 must show as 发现新版本
        // 1.1.
        backend.release = BackendStub.Release(2, "1.1", "错题本支持按知识点查看", ByteArray(4096))
        ChatApiClient.baseUrl = backend.url
        DifyApiClient.baseUrl = dify.url
        DifyApiClient.apiKey = dify.apiKey
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var texts = emptyList<String>()
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Searches every window root, not only the activity's, so text in a separate window
            // such as a dialog counts too.
            texts = WindowManagerGlobal.getInstance().windowViews.flatMap { composeRoots(it) }
                .flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }
            if (texts.any { it.startsWith("发现新版本") }) break
            Thread.sleep(50)
        }
        println("---- screen ----\n" + texts.joinToString("\n") + "\n----------------")
        backend.stop()
        dify.stop()
        assertTrue(texts.containsAll(listOf("账号", "密码", "登录", "发现新版本 1.1", "以后再说", "立即更新")))
    }

    /**
     * Returns the topmost Compose roots on each branch and does not look inside a root once found.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Collects in pre-order: a node's Text values, then its EditableText if non-empty, then the
     * texts of its children.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text).filter { it.isNotEmpty() }) +
            node.children.flatMap { texts(it) }
}
