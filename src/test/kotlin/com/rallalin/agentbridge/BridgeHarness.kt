/*
 * Test helpers that drive the app from the server's side under Robolectric. BridgeHarness takes
 * the real application container and waits for its first enrolment round to settle. connect then
 * points the store at StubAgentServer and waits for the connection and the phone's hello. command
 * sends one frame and waits for an outcome frame. Every wait pumps the main looper through
 * idleMainUntil, and close must run after each test to unpair the app and stop the server.
 */
package com.rallalin.agentbridge

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.rallalin.agentbridge.bridge.ConnectionState
import com.rallalin.agentbridge.stubs.StubAgentServer
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf

/** The app's container, paired with a stand-in server, for tests that act as the server would. */
class BridgeHarness {
    val server = StubAgentServer()
    val container: Container = ApplicationProvider.getApplicationContext<AgentBridgeApp>().container

    init {
        // The app's own first enrolment round runs as it starts and may move a stored address to the
        // configured console; once it waits at the test console it leaves the address and the log be.
        idleUntil { container.eventLog.recent.value.any { it.kind == "enroll_waiting" } }
    }

    /** Pair the store with the stand-in server the way a claim would, and wait for the bridge's hello. */
    fun connect(token: String = "test-token"): BridgeHarness {
        server.allowToken(token)
        // Writing the store is what makes the bridge connect. The token is allowed first so that
        // the server accepts it.
        container.store.update { it.copy(serverUrl = server.socketUrl, deviceToken = token, serverLabel = server.label) }
        idleUntil { container.bridge.connection.value == ConnectionState.Connected }
        assertNotNull("no hello from the phone", server.awaitFrame("hello"))
        return this
    }

    /** Send one command frame as the server would, and return the phone's outcome for it. */
    fun command(json: String, timeoutMs: Long = 15_000): JsonObject {
        // Cleared first so that a frame left over from an earlier command cannot be taken for this
        // one's outcome.
        server.frames.clear()
        server.sendCommand(json)
        var outcome: JsonObject? = null
        // it["t"] is a JSON string primitive whose toString keeps its quotes, hence the comparison
        // with quoted text. The first outcome frame of any kind is taken.
        idleUntil(timeoutMs) { outcome = server.frames.firstOrNull { it["t"].toString() == "\"outcome\"" }; outcome != null }
        // The !! holds because idleUntil returns only once outcome is set, and throws on timeout.
        return outcome!!["outcome"] as JsonObject
    }

    /** Run the main looper (where Compose, ExoPlayer and Main-dispatched work live) until [done]. */
    fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) = idleMainUntil(timeoutMs, done)

    fun close() {
        // The app's own enrolment loop outlives the test: leave it a console that still answers.
        container.store.update { it.copy(serverUrl = "", deviceToken = "", enrollConsoleUrl = TestAgentBridgeApp.console.baseUrl) }
        server.shutdown()
    }
}

fun idleMainUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // done is tested before the clock, so a condition that is already true returns at once.
        // Otherwise check throws IllegalStateException with the timeout in its message.
        check(System.currentTimeMillis() < until) { "timed out after $timeoutMs ms" }
        // idle runs everything already due on the main looper without advancing its clock; the
        // sleep gives background threads time between passes.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
