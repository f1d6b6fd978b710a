// The start: runs the app's main window under Robolectric (the host) against the stand-in agent
// server on 127.0.0.1, pairs by a typed code as a user would, prints what the window shows and
// saves a screenshot. Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.rallalin.agentbridge.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.shows
import com.rallalin.agentbridge.ui.MainActivity
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = StubAgentServer()

    @After fun stop() = server.shutdown()

    @Test fun start() {
        val code = server.issueCode("Stand-in agent")
        rule.onNodeWithText("Find my agent").performClick()
        // The console's answer is shown before the user turns to a code.
        rule.shows("to let this phone join.", substring = true)
        rule.onAllNodesWithText("Use a pairing code instead").onFirst().performClick()
        rule.onNodeWithText("Server URL").performTextInput(server.baseUrl)
        rule.onNodeWithText("Pairing code").performTextInput(code)
        rule.onNodeWithText("Pair with this code").performScrollTo().performClick()
        runCatching { rule.waitUntil(15_000) { rule.onAllNodesWithText("Done").fetchSemanticsNodes().isNotEmpty() } }
            .onFailure { printTexts(); throw it }
        rule.onNodeWithText("Done").performScrollTo().performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Connected.")).fetchSemanticsNodes().isNotEmpty() }

        println("== Main window: Setup tab")
        printTexts()
        screenshot("target/main-window.png")
        rule.onNodeWithText("Guards").performClick()
        rule.waitForIdle()
        println("== Main window: Guards tab")
        printTexts()
        screenshot("target/main-window-guards.png")
    }

    private fun printTexts() {
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [" + it.text + "]") }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    }

    private fun screenshot(path: String) {
        val file = File(path).apply { parentFile?.mkdirs() }
        runCatching {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Screenshot saved to ${file.absolutePath}")
        }.onFailure { println("== No screenshot: ${it.message}") }
    }
}
