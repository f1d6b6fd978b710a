/*
 * Checks that AutoEnroll's background rounds, started on their own coroutine scope, enroll the
 * phone and get the bridge connected through the harness's server. Each case first points the
 * store at a console or server address. It then calls AutoEnroll.start and polls with h.idleUntil,
 * playing the console's part by approving whatever fingerprint the round stored. The cases cover
 * approval at the configured console, falling back to mDNS discovery when that console is silent,
 * and following a moved console. Each finally cancels the scope and closes the harness, so no
 * round keeps running into the next case.
 */
package com.rallalin.agentbridge.pairing

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.AgentBridgeApp
import com.rallalin.agentbridge.BridgeHarness
import com.rallalin.agentbridge.bridge.ConnectionState
import com.rallalin.agentbridge.stubs.StubAgentServer
import java.net.InetAddress
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** AutoEnroll's background rounds, pointed at the stand-in console on 127.0.0.1. */
@RunWith(AndroidJUnit4::class)
class AutoEnrollTest {
    private val app = ApplicationProvider.getApplicationContext<AgentBridgeApp>()
    private val h = BridgeHarness()
    private val store = h.container.store
    /**
     * AutoEnroll.start gets this scope, with its own Job. Cancelling it stops only the rounds
     * started here.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())
    /**
     * True once any entry in the event log's recent list has this kind. It serves both as a wait
     * condition and as an assertion.
     */
    private fun logged(kind: String) = h.container.eventLog.recent.value.any { it.kind == kind }

    @Test fun enrollsInTheBackgroundOnceTheConsoleApproves() = try {
        store.update { it.copy(enrollConsoleUrl = h.server.baseUrl) }
        AutoEnroll.start(app, scope)
        // The app's own round already waits at the test console; this one asks the configured server.
        h.idleUntil { h.server.approve(store.state.value.enrollFingerprint) }
        // Both conditions are awaited in one poll, so neither the connection nor the log entry is
        // asserted before it exists.
        h.idleUntil { h.container.bridge.connection.value == ConnectionState.Connected && logged("enrolled") }
        val s = store.state.value
        // A finished round stores the server's socket URL and label and clears the fingerprint to
        // empty, so no join request is left pending.
        assertEquals(listOf(h.server.socketUrl, h.server.label, ""), listOf(s.serverUrl, s.serverLabel, s.enrollFingerprint))
        assertTrue(s.deviceToken.isNotBlank() && s.pairedAtEpochMs > 0 && logged("enrolled"))
        // A hello frame reaching the server shows that the bridge really connected with the new
        // token.
        assertNotNull(h.server.awaitFrame("hello"))
    } finally { scope.cancel(); h.close() }

    @Test fun findsTheAgentOnTheLanWhenTheConfiguredConsoleIsSilent() = try {
        // Nothing answers at the configured console; the agent advertises itself over mDNS.
        val silent = StubAgentServer().apply { shutdown() }
        // The console URL belongs to a server that was already shut down, so requests to it fail
        // and the round must look elsewhere.
        store.update { it.copy(enrollConsoleUrl = silent.baseUrl) }
        AutoEnroll.start(app, scope)
        // Robolectric's shadow NsdManager exposes the listeners the app registered. The case uses
        // them to report a service as the network would.
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // Waits until the round has started discovery for the "_rallalin._tcp." service type.
        h.idleUntil { nsd.getDiscoveryListeners("_rallalin._tcp.").orEmpty().isNotEmpty() }
        val info = NsdServiceInfo().apply { serviceName = h.server.label; serviceType = "_rallalin._tcp." }
        // Reports the service to the single discovery listener, after which the round is expected
        // to ask for it to be resolved.
        nsd.getDiscoveryListeners("_rallalin._tcp.")!!.single().onServiceFound(info)
        h.idleUntil { nsd.getResolveListeners(info).orEmpty().isNotEmpty() }
        val resolve = nsd.getResolveListeners(info)!!.single()
        // The resolved address is loopback, with the port parsed from the server's base URL, so
        // the round's join request reaches h.server.
        resolve.onServiceResolved(info.apply { host = InetAddress.getByName("127.0.0.1"); port = URI(h.server.baseUrl).port })
        h.idleUntil { h.server.approve(store.state.value.enrollFingerprint) }
        h.idleUntil { h.container.bridge.connection.value == ConnectionState.Connected }
        // The stored address is the discovered server's socket URL, not the silent console's.
        assertEquals(h.server.socketUrl, store.state.value.serverUrl)
    } finally { scope.cancel(); h.close() }

    @Test fun followsAMovedConsoleButNeverDowngradesTls() {
        // The phone is left paired at this second server, which was never given token t1, so it
        // refuses the connection.
        val old = StubAgentServer()
        try {
            // Enrolled at an address whose server no longer takes the token; the console moved.
            h.server.allowToken("t1")
            store.update { it.copy(serverUrl = old.socketUrl, deviceToken = "t1", enrollConsoleUrl = h.server.baseUrl) }
            // The round starts only after the bridge has been refused at the old address, which is
            // the state it reacts to.
            h.idleUntil { h.container.bridge.connection.value is ConnectionState.Refused }
            AutoEnroll.start(app, scope)
            // The round records the move just after storing the address, so the bridge may connect first.
            h.idleUntil { h.container.bridge.connection.value == ConnectionState.Connected && logged("server_moved") }
            // The new address is stored, but the token stays "t1": following the move reuses the
            // existing pairing instead of enrolling again.
            assertEquals(listOf(h.server.socketUrl, "t1"), store.state.value.run { listOf(serverUrl, deviceToken) })
            assertTrue(logged("server_moved"))
            // Stops the first round so it cannot run alongside the TestScope rounds below.
            scope.cancel()

            // A wss:// address is kept and nothing is asked of a ws:// console; a plain one is not.
            fun round(serverUrl: String): String {
                // Token and fingerprint are cleared before each round, so serverUrl is the only
                // input that differs between the two calls.
                store.update { it.copy(serverUrl = serverUrl, deviceToken = "", enrollFingerprint = "") }
                // A TestScope runs the round's coroutines only when runCurrent is called on this
                // thread.
                val test = TestScope()
                AutoEnroll.start(app, test)
                // The console's answer comes back on another thread; a round that asks to join first stores its code.
                val until = System.currentTimeMillis() + 2_000
                // Steps the round for at most two seconds, sleeping 20 ms between steps, and stops
                // early once a fingerprint is stored.
                while (store.state.value.enrollFingerprint.isEmpty() && System.currentTimeMillis() < until) { test.runCurrent(); Thread.sleep(20) }
                test.cancel()
                // In neither case does the round change the stored address.
                assertEquals(serverUrl, store.state.value.serverUrl)
                return store.state.value.enrollFingerprint
            }
            assertEquals("", round("wss://agents.example/ws"))
            // With no address stored, the round asks to join and a fingerprint appears.
            assertNotEquals("", round(""))
        } finally { scope.cancel(); old.shutdown(); h.close() }
    }
}
