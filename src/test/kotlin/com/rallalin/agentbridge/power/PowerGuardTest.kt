/*
 * Runs SetPowerGuard through the command bus and checks how arming and disarming change the
 * power_button_long_press global setting and the stored powerGuardArmed flag. This depends on
 * whether WRITE_SECURE_SETTINGS is granted and whether GuardAccessibilityService has an instance.
 * A second case checks that a shutdown broadcast while armed stores a timestamp, and that the next
 * boot broadcast clears it and logs a call. The After hook resets the static service instance and
 * BroadcastRegistry, so one case's state does not leak into the next.
 */
package com.rallalin.agentbridge.power

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.AgentBridgeApp
import com.rallalin.agentbridge.accessibility.GuardAccessibilityService
import com.rallalin.agentbridge.broadcast.BroadcastRegistry
import com.rallalin.agentbridge.core.CommandOutcome.Status
import com.rallalin.agentbridge.core.SetPowerGuard
import com.rallalin.agentbridge.idleMainUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PowerGuardTest {
    private val app = ApplicationProvider.getApplicationContext<AgentBridgeApp>()
    private val c = app.container
    /**
     * Blocks until the bus has run the command and returns its outcome.
     */
    private fun run(armed: Boolean) = runBlocking { c.bus.run(SetPowerGuard(armed, "test"), "test") }
    private fun button() = Settings.Global.getString(app.contentResolver, "power_button_long_press")

    @After fun tidy() { GuardAccessibilityService.instance = null; BroadcastRegistry.clear() }

    @Test fun armingAppliesEachLayerHeldAndDisarmingHandsThemBack() {
        Settings.Global.putString(app.contentResolver, "power_button_long_press", "1")
        // Without the permission or the service, arming is only PARTIAL, and its detail names both
        // layers it could not apply.
        run(true).let {
            assertEquals(Status.PARTIAL, it.status)
            assertTrue(it.detail!!, "power button" in it.detail!! && "power menu" in it.detail!!)
        }
        // The setting is untouched when it cannot be written.
        assertEquals("1", button())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        GuardAccessibilityService.instance = Robolectric.setupService(GuardAccessibilityService::class.java)
        assertEquals(Status.APPLIED, run(true).status)
        // With the permission granted, arming changes the setting from "1" to "0".
        assertEquals("0", button())
        // Arming while already armed still reports APPLIED.
        assertEquals(Status.APPLIED, run(true).status)
        assertEquals(Status.APPLIED, run(false).status)
        // Disarming puts back the value held before arming and clears the stored flag.
        assertEquals("1" to false, button() to c.store.state.value.powerGuardArmed)
    }

    @Test fun aShutdownWhileArmedIsRecordedAndCallsOnTheNextBoot() {
        // Robolectric keeps the object between tests but gives each its own application, so the
        // watch the app's start set up may belong to an earlier test's application.
        if (shadowOf(app).registeredReceivers.none { it.broadcastReceiver is ShutdownReceiver }) {
            // Resets the private static watching flag through reflection so that watchShutdown
            // registers a receiver on this application.
            PowerButtonGuard::class.java.getDeclaredField("watching").apply { isAccessible = true }.setBoolean(null, false)
            PowerButtonGuard.watchShutdown(app)
        }
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // A shutdown while disarmed records nothing.
        assertEquals(0L, c.store.state.value.shutdownRecordedAtEpochMs)
        c.store.update { it.copy(powerGuardArmed = true) }
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        idleMainUntil { c.store.state.value.shutdownRecordedAtEpochMs > 0 }
        // The boot broadcast is limited to the app's own package.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        idleMainUntil { c.eventLog.recent.value.any { it.detail.startsWith("call_me from guard") } }
        // Handling the boot clears the recorded shutdown time, so it is acted on only once.
        assertEquals(0L, c.store.state.value.shutdownRecordedAtEpochMs)
    }
}
