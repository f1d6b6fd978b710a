/*
 * Shared checks for the command tests: reaching the app, reading string fields from JSON, granting
 * permissions through the Robolectric shadow, waiting for Compose text, and running a block
 * against a paired harness. expect asserts an outcome's status, error code and detail. answer
 * differs from BridgeHarness.command in two ways: it advances the main looper's clock, and it
 * matches the outcome to the command's type.
 */
package com.rallalin.agentbridge

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The app under test, as the command tests reach it. */
val app: AgentBridgeApp get() = ApplicationProvider.getApplicationContext()

/**
 * Null when the key is absent, holds a JSON null, or is not a primitive.
 */
fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

/** Wait until the screen shows [text]: screens redraw a moment after the state they read changes. */
fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Pair the app with a fresh stand-in server for [block], and unpair after. */
fun bridged(block: BridgeHarness.() -> Unit) {
    val h = BridgeHarness().connect()
    // finally closes the harness even when an assertion inside the block fails, so the next test
    // starts unpaired.
    try { h.block() } finally { h.close() }
}

/** The outcome has [status], exactly [code] as its error code, and [detail] in its text. */
fun JsonObject.expect(status: String, code: String? = null, detail: String = ""): JsonObject {
    assertEquals("$this", status, string("status"))
    // The code is compared exactly, so the default null requires the outcome to carry no
    // errorCode.
    assertEquals("$this", code, string("errorCode"))
    // With the default detail this passes for any text, including a missing detail.
    assertTrue("$this", string("detail").orEmpty().contains(detail))
    return this
}

/**
 * Send a command frame and wait for the outcome of its kind while the main looper's clock runs on, so
 * delayed posts fire; [step] runs on the main thread on each turn, where the test plays the phone.
 */
fun BridgeHarness.answer(json: String, step: () -> Unit = {}): JsonObject {
    server.frames.clear()
    server.sendCommand(json)
    // The command's own type is the outcome kind to wait for; outcomes for other commands are
    // ignored.
    val kind = (Json.parseToJsonElement(json) as JsonObject).string("type")
    var outcome: JsonObject? = null
    idleUntil {
        step()
        // Each turn moves the looper clock forward 100 ms, so delayed posts come due; a 1 s delay
        // fires after about ten turns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Frames without an outcome object map to null, and the kind test skips them.
        outcome = server.frames.map { it["outcome"] as? JsonObject }.firstOrNull { it?.string("kind") == kind }
        outcome != null
    }
    return outcome!!
}
