package com.zalvorix.mathassistant

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalvorix.mathassistant.data.ChatApiClient
import com.zalvorix.mathassistant.data.DifyApiClient
import com.zalvorix.mathassistant.data.UserManager
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import stubs.DifyStub

/** Base of the app's tests: the stand-ins from stubs/ with the app's clients pointed at them, and MainActivity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val backend = BackendStub()
    val dify = DifyStub()

    @Before fun pointClients() {
        // The library keeps the first test's Application in a process-wide factory; each test has its own.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        ChatApiClient.baseUrl = backend.url
        DifyApiClient.baseUrl = dify.url
        DifyApiClient.apiKey = dify.apiKey
    }

    @After fun stopStandIns() {
        backend.stop()
        dify.stop()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun signIn() = UserManager.saveLogin(app, ChatApiClient.login("parent", "123456"))

    /** Waits, running the main looper, until [condition] holds. */
    fun await(condition: () -> Boolean) = compose.waitUntil(10_000) {
        compose.waitForIdle()
        condition()
    }

    fun waitFor(text: String) = await { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Waits for the next activity that the app starts with this action. */
    fun startedActivity(action: String): Intent {
        var found: Intent? = null
        await {
            found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }
            found != null
        }
        return found!!
    }
}
