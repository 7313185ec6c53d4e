/*
 * Renders MarkdownText alone in a bare ComponentActivity and checks the plain strings it produces,
 * one text node per expected string.
 */
package com.zalvorix.mathassistant.ui.screens.chat

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MarkdownTextTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun assertShows(markdown: String, vararg texts: String) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Registers ComponentActivity with the shadow package manager so that ActivityScenario can
        // launch it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { MarkdownText(markdown) } }
        texts.forEach { compose.onNodeWithText(it).assertExists() }
    }

    /**
     * Headings, bullets, bold and inline code lose their markers. In inline math, ^2 becomes ² and
     * \frac{1}{2} becomes ½.
     */
    @Test fun replyShowsAsPlainText() = assertShows(
        "## 解题思路\n- 先通分\n**答案** 是 `x`\n\$x^2 + \\frac{1}{2}\$",
        "解题思路", "先通分", "答案 是 x", "x² + ½")

    /**
     * A general fraction becomes (num)/(den), and scripts become Unicode digits and signs. An
     * unknown command, or a \frac missing its second argument, stays as written.
     */
    @Test fun latexCommandsFractionsAndScripts() = assertShows(
        "\\frac{a+1}{2} \\times 3\n\\sqrt{x_{12}} \\neq y^{-1}\n\\foo{b} \\frac{1}",
        "(a+1)/(2) × 3", "√(x₁₂) ≠ y⁻¹", "\\foo{b} \\frac{1}")

    /**
     * Fenced code keeps its indent and its ^. A numbered item's 12. prefix is its own text, and
     * markers without a closing partner stay literal.
     */
    @Test fun codeFencesListsAndUnclosedMarkers() = assertShows(
        "```kotlin\n  val a = x^2\n```\n12. **加粗\n> 引用 `代码",
        "  val a = x^2", "12. ", "**加粗", "引用 `代码")
}
