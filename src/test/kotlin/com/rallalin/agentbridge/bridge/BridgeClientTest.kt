package com.rallalin.agentbridge.bridge

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.BridgeHarness
import com.rallalin.agentbridge.CommandBus
import com.rallalin.agentbridge.core.CommandOutcome.Status
import com.rallalin.agentbridge.core.ErrorCode
import com.rallalin.agentbridge.core.OpResult
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The bridge as the agent's server sees it: hello, state, outcomes, pongs, reconnects, refusal. */
@RunWith(AndroidJUnit4::class)
class BridgeClientTest {
    private val h = BridgeHarness()
    private val store = h.container.store
    private val bridge = h.container.bridge
    private fun JsonObject.s(key: String) = get(key)?.jsonPrimitive?.content

    /** Pair by hand (not h.connect(), which takes the hello away) and return the hello. */
    private fun hello(): JsonObject {
        h.server.allowToken("tok")
        store.update { it.copy(serverUrl = h.server.socketUrl, deviceToken = "tok", fcmToken = "fcm-1") }
        h.idleUntil { bridge.connection.value == ConnectionState.Connected }
        return h.server.awaitFrame("hello")!!
    }

    @Test fun saysHelloPushesStateAndAnswersEachCommand() = try {
        val hello = hello()
        assertEquals(listOf("device", "tok", "fcm-1"), listOf(hello.s("role"), hello.s("token"), hello.s("fcmToken")))
        val deviceId = h.container.deviceState.deviceId()
        assertEquals(deviceId, hello["state"]!!.jsonObject.s("deviceId"))

        val until = System.currentTimeMillis() + 3_600_000
        store.update { it.copy(blockedPackages = setOf("com.example.game"), blockUntilEpochMs = until) }
        val state = h.server.awaitFrame("state")!!["state"]!!.jsonObject
        assertEquals(until.toString(), state.s("blockedUntilEpochMs"))
        assertEquals("com.example.game", state["blockedPackages"]!!.jsonArray.single().jsonPrimitive.content)

        val outcome = h.command("""{"type":"clear_app_blocks","id":"c1"}""")
        assertEquals(listOf("c1", "clear_app_blocks", "APPLIED", deviceId),
            listOf(outcome.s("id"), outcome.s("kind"), outcome.s("status"), outcome.s("deviceId")))
        assertTrue(outcome.s("tier")!!.isNotBlank() && outcome.s("tookMs")!!.toLong() >= 0)
        assertEquals(0L, store.state.value.blockUntilEpochMs)
        assertTrue(h.container.eventLog.recent.value.any { it.detail.startsWith("clear_app_blocks from server") })
    } finally { h.close() }

    @Test fun answersUnreadableCommandsAndPingsReconnectsAndStopsWhenRefused() = try {
        hello()
        val bad = h.command("""{"type":"no_such_command","id":"c9"}""")
        assertEquals(listOf("c9", "no_such_command", "FAILED", "INTERNAL"),
            listOf(bad.s("id"), bad.s("kind"), bad.s("status"), bad.s("errorCode")))
        assertTrue(bad.s("detail")!!.startsWith("this phone could not read the command"))
        h.server.ping()
        assertNotNull(h.server.awaitFrame("pong"))

        val seen = CopyOnWriteArrayList<ConnectionState>()
        val watch = h.container.scope.launch { bridge.connection.collect { seen += it } }
        h.server.dropConnection()
        h.idleUntil { seen.any { it is ConnectionState.Waiting } && bridge.connection.value == ConnectionState.Connected }
        watch.cancel()
        assertEquals(1_000L, seen.filterIsInstance<ConnectionState.Waiting>().first().retryInMs)
        assertNotNull(h.server.awaitFrame("hello"))

        store.update { it.copy(deviceToken = "revoked") }
        h.idleUntil { bridge.connection.value is ConnectionState.Refused }
        assertEquals(ConnectionState.Refused("unknown device token"), bridge.connection.value)
    } finally { h.close() }

    @Test fun backoffDoublesFromOneSecondUpToAMinute() {
        assertEquals(listOf(1_000L, 1_000L, 2_000L, 4_000L, 32_000L, 60_000L, 60_000L),
            listOf(0, 1, 2, 3, 6, 7, 500).map { BridgeClient.backoffMs(it) })
    }

    @Test fun outcomeTakesStatusAndErrorCodeFromEachResult() {
        fun of(r: OpResult) = CommandBus.outcomeOf("c1", "k", r, "Basic", "dev", 100L, 150L)
            .run { listOf(status, errorCode, detail, howToEnable) }
        assertEquals(listOf(Status.APPLIED, null, null, null), of(OpResult.Ok))
        assertEquals(listOf(Status.APPLIED, null, "x", null), of(OpResult.Info("x")))
        assertEquals(listOf(Status.PARTIAL, null, "Done: a. Not done: b.", "h"), of(OpResult.Partial("a", "b", "h")))
        assertEquals(ErrorCode.CONTACT_NOT_FOUND, of(OpResult.Partial("[CONTACT_NOT_FOUND] a", "b"))[1])
        assertEquals(listOf(Status.UNSUPPORTED, ErrorCode.NOT_SUPPORTED_ON_DEVICE, "r", "h"), of(OpResult.Unsupported("r", "h")))
        assertEquals(ErrorCode.NO_ACCESSIBILITY, of(OpResult.Unsupported("r", null, ErrorCode.NO_ACCESSIBILITY))[1])
        assertEquals(listOf(Status.FAILED, ErrorCode.INTERNAL, "r", null), of(OpResult.Failed("r")))
        assertEquals(ErrorCode.KEYGUARD_SECURE, of(OpResult.Failed("[KEYGUARD_SECURE] r"))[1])
        // An unknown tag leaves the result's own code.
        assertEquals(ErrorCode.TIMED_OUT, of(OpResult.Failed("[NOPE] r", ErrorCode.TIMED_OUT))[1])
        val o = CommandBus.outcomeOf("c1", "k", OpResult.Ok, "Basic", "dev", 100L, 150L)
        assertEquals(listOf("c1", "k", "Basic", "dev", 150L, 50L), listOf(o.id, o.kind, o.tier, o.deviceId, o.atEpochMs, o.tookMs))
    }
}
