/*
 * Drives the Setup screen through MainActivity with Compose UI test actions. It covers claiming a
 * typed pairing code, asking the console to let the phone join, and forgetting a paired server.
 * Every case first stores the harness server's base URL as enrollConsoleUrl, or connects the
 * harness. It then clicks through the screen and waits for text with rule.shows, and finally
 * checks the store's pairing fields and the bridge's connection state. The failure paths check
 * that a refused or unanswered claim leaves the earlier pairing exactly as it was.
 */
package com.rallalin.agentbridge.pairing

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.BridgeHarness
import com.rallalin.agentbridge.bridge.ConnectionState
import com.rallalin.agentbridge.container
import com.rallalin.agentbridge.shows
import com.rallalin.agentbridge.ui.MainActivity
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Pairing, "Find my agent" and forgetting, as a person does them on the Setup screen. */
@RunWith(AndroidJUnit4::class)
class PairingScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val h = BridgeHarness()
    /**
     * A getter, so the store is read through the launched activity's container each time it is
     * used.
     */
    private val store get() = rule.activity.container.store
    /**
     * A snapshot of the five pairing fields; index 1 is the token and index 4 is the pairing time.
     * Comparing whole snapshots shows that a failed claim changed nothing.
     */
    private fun pairing() = store.state.value.run { listOf(serverUrl, deviceToken, serverLabel, fcmToken, pairedAtEpochMs) }

    private fun waitFor(text: String) = rule.shows(text, substring = true)

    /**
     * Waits until the console's join request is shown, switches to code entry, fills in both
     * fields and submits.
     */
    private fun claim(url: String, code: String) {
        // The console's answer is shown before the user turns to a code.
        waitFor("to let this phone join.")
        rule.onAllNodesWithText("Use a pairing code instead").onFirst().performClick()
        // The code-entry path shows a no-camera message, because this case never declares a camera
        // feature.
        rule.onNodeWithText("This phone has no camera", substring = true).assertExists()
        rule.onNodeWithText("Server URL").performTextInput(url)
        rule.onNodeWithText("Pairing code").performTextInput(code)
        // The button is scrolled into view first, since it may lie below the visible part of the
        // screen.
        rule.onNodeWithText("Pair with this code").performScrollTo().performClick()
    }

    @Test fun pairsByTypedCodeAndKeepsThePairingOnRefusalOrNoAnswer() = try {
        store.update { it.copy(enrollConsoleUrl = h.server.baseUrl) }
        // Registers a one-time code on the server that pairs under this label.
        val code = h.server.issueCode("Stand-in agent")
        rule.onNodeWithText("Find my agent").performClick()
        claim(h.server.baseUrl, code)
        waitFor("Paired with Stand-in agent.")
        val paired = pairing()
        // This build has no push, so the FCM token is stored blank.
        assertEquals(listOf(h.server.socketUrl, paired[1], "Stand-in agent", ""), paired.take(4))
        // The token must be non-empty and the pairing time positive; the cast is needed because
        // the snapshot is a list of Any.
        assertTrue(paired[1] != "" && paired[4] as Long > 0)
        assertTrue(rule.activity.container.eventLog.recent.value.any { it.kind == "paired" })
        rule.onNodeWithText("Done").performScrollTo().performClick()
        waitFor("Connected.")
        // The status line joins the label and the socket URL with an em dash.
        rule.onNodeWithText("Paired with Stand-in agent — ${h.server.socketUrl}").assertExists()

        // The same code again: spent, and the server says so.
        rule.onNodeWithText("Join a different agent").performClick()
        // The same code a second time; the server has already spent it.
        claim(h.server.baseUrl, code)
        waitFor("That pairing code is unknown or already used")
        // The refused claim leaves every pairing field as it was.
        assertEquals(paired, pairing())
        // A server that does not answer.
        val dead = ServerSocket(0).use { it.localPort }
        // Only the URL is replaced; the code typed earlier stays in its field.
        rule.onNodeWithText("Server URL").performTextReplacement("http://127.0.0.1:$dead")
        rule.onNodeWithText("Pair with this code").performScrollTo().performClick()
        waitFor("Could not reach http://127.0.0.1:$dead")
        assertEquals(paired, pairing())
    } finally { h.close() }

    @Test fun findMyAgentWaitsForTheConsoleThenShowsDeclineOrJoins() = try {
        store.update { it.copy(enrollConsoleUrl = h.server.baseUrl) }
        rule.onNodeWithText("Find my agent").performClick()
        // Waits up to 15 seconds until a fingerprint is both stored and visible on screen, then
        // returns it.
        fun shownCode(): String {
            rule.waitUntil(15_000) {
                val fp = store.state.value.enrollFingerprint
                fp.isNotBlank() && rule.onAllNodesWithText(fp).fetchSemanticsNodes().isNotEmpty()
            }
            rule.onNodeWithText("Asked Test agent to let this phone join.").assertExists()
            return store.state.value.enrollFingerprint
        }
        val first = shownCode()
        assertTrue(h.server.decline(first))
        waitFor("Test agent declined this phone.")
        // A decline clears the stored fingerprint.
        assertEquals("", store.state.value.enrollFingerprint)

        rule.onNodeWithText("Try again").performClick()
        val second = shownCode()
        // "Try again" makes a new request with a fresh fingerprint, so the declined one cannot be
        // approved later.
        assertNotEquals(first, second)
        assertTrue(h.server.approve(second))
        waitFor("Joined Test agent.")
        val joined = store.state.value
        assertEquals(h.server.socketUrl, joined.serverUrl)
        // After joining, the fingerprint is cleared and a token and pairing time are stored.
        assertTrue(joined.deviceToken.isNotBlank() && joined.pairedAtEpochMs > 0 && joined.enrollFingerprint.isEmpty())
        rule.onNodeWithText("Done").performClick()
        waitFor("Connected.")
    } finally { h.close() }

    @Test fun forgetThisServerClearsThePairingAndDisconnects() = try {
        h.connect()
        // A non-zero pairing time, so its reset to 0L below can be seen.
        store.update { it.copy(pairedAtEpochMs = 1L) }
        waitFor("Connected.")
        rule.onNodeWithText("Forget this server").performScrollTo().performClick()
        waitFor("Not paired with any server yet.")
        val s = store.state.value
        // Forgetting blanks the token, address and label and sets the pairing time back to 0.
        assertEquals(listOf("", "", "", 0L), listOf(s.deviceToken, s.serverUrl, s.serverLabel, s.pairedAtEpochMs))
        // With nothing configured, the bridge drops to Unconfigured instead of trying to
        // reconnect.
        assertEquals(ConnectionState.Unconfigured, rule.activity.container.bridge.connection.value)
    } finally { h.close() }
}
