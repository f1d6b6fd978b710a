/*
 * Checks the update path the agent drives and the version rule behind it. One test sends
 * update_app commands through a connected BridgeHarness. The command is refused without install
 * permission, applied once installing is allowed, and refused again when the manifest offers no
 * newer build. The other test calls Updater.check directly against StubAgentServer, comparing
 * manifest build numbers with this build and turning an HTTP error into a Failed state with its
 * reason.
 */
package com.rallalin.agentbridge.update

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.AgentBridgeApp
import com.rallalin.agentbridge.BridgeHarness
import com.rallalin.agentbridge.container
import com.rallalin.agentbridge.stubs.StubAgentServer
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdaterTest {
    private val app = ApplicationProvider.getApplicationContext<AgentBridgeApp>()

    @Test fun agentUpdatesTheAppOnceInstallingIsAllowed() {
        val h = BridgeHarness().connect()
        try {
            h.container.store.update { it.copy(updateManifestUrl = h.server.baseUrl + "/update/manifest.json") }
            // Robolectric keeps this flag across tests.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
            // Sends one update_app command and reads every field of the reply as a string.
            fun update() = h.command("""{"type":"update_app","id":"u1"}""").mapValues { it.value.jsonPrimitive.content }
            assertEquals("NO_INSTALL_PERMISSION", update()["errorCode"])
            // A refused update opens no installer session.
            assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())

            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            assertEquals("APPLIED", update()["status"])
            assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
            assertArrayEquals(h.server.apkBytes, File(app.cacheDir, "updates/update.apk").readBytes())

            // A manifest build equal to this one is not an update, so the third request is
            // refused.
            h.server.manifestVersionCode = 42
            val latest = update()
            assertEquals("ALREADY_LATEST" to "Version 0.42.0 is already the latest.", latest["errorCode"] to latest["detail"])
        } finally { h.close() }
    }

    @Test fun onlyAHigherBuildNumberIsAnUpdate() {
        val server = StubAgentServer()
        try {
            val updater = app.container.updater
            // With no saved URL, the updater uses its built-in address.
            assertEquals(Updater.BUILT_IN_URL, updater.effectiveUrl())
            app.container.store.update { it.copy(updateManifestUrl = server.baseUrl + "/update/manifest.json") }
            // This build is 42.
            val seen = listOf(41, 42, 43).map {
                server.manifestVersionCode = it
                // Only the state's class name is compared, so the result's other fields don't
                // matter here.
                runBlocking { updater.check(updater.effectiveUrl()) }::class.simpleName
            }
            // Lower and equal builds both give UpToDate; only 43, above 42, is Available.
            assertEquals(listOf("UpToDate", "UpToDate", "Available"), seen)
            // A missing manifest makes the check return Failed, with the HTTP status in its
            // reason.
            val missing = runBlocking { updater.check(server.baseUrl + "/update/none.json") } as UpdateState.Failed
            assertEquals("The update check failed: the update server answered HTTP 404.", missing.reason)
        } finally { server.shutdown() }
    }
}
