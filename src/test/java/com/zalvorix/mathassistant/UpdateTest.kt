/*
 * Checks the update offer. offer sets the release that the backend stub serves. With versionCode 2
 * a dialog appears over the login screen, and with 1 nothing is offered. Tapping 立即更新 either opens
 * the unknown-sources settings or downloads the APK into the cache and starts an install.
 */
package com.zalvorix.mathassistant

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.zalvorix.mathassistant.data.AppUpdateChecker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

class UpdateTest : AppTestBase() {
    /**
     * Holds 3000 bytes counting up and wrapping past 127, so a download that drops or reorders
     * bytes is caught.
     */
    private val apk = ByteArray(3000) { it.toByte() }

    private fun offer(versionCode: Long) {
        // The version name is derived from the code, e.g. offer(2) gives 1.2, which the dialog
        // title then shows.
        backend.release = BackendStub.Release(versionCode, "1.$versionCode", "错题本支持导出", apk)
    }

    @Test fun newerVersionIsOfferedOverTheLogin() {
        offer(2)
        launch().use {
            waitFor("发现新版本 1.2")
            compose.onNodeWithText("登录").assertExists()
            click("以后再说")
            await { compose.onAllNodesWithText("发现新版本", substring = true).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test fun updateWithoutPermissionOpensTheSettings() {
        offer(2)
        launch().use {
            waitFor("发现新版本")
            click("立即更新")
            // Without install permission the app must open the unknown-sources settings for its
            // own package.
            assertEquals("package:com.zalvorix.mathassistant",
                startedActivity(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).dataString)
        }
    }

    @Test fun updateDownloadsAndInstalls() {
        // Grants the install permission in Robolectric so that the download path runs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        offer(2)
        launch().use {
            waitFor("发现新版本")
            click("立即更新")
            val install = startedActivity(Intent.ACTION_VIEW)
            // The APK must be handed over as a content Uri with read permission. The file must sit
            // under cache/updates, named after the version code.
            assertEquals("content", install.data!!.scheme)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
            assertArrayEquals(apk, File(app.cacheDir, "updates/update-2.apk").readBytes())
        }
    }

    @Test fun sameVersionOffersNothing() {
        offer(1)
        // For the same version checkUpdate gives null, and a launch shows no dialog either.
        assertNull(runBlocking { AppUpdateChecker.checkUpdate(app) })
        launch().use {
            waitFor("登录")
            compose.onNodeWithText("发现新版本", substring = true).assertDoesNotExist()
        }
    }
}
