package com.rallalin.agentbridge.control

import android.app.AlarmManager
import android.app.AppOpsManager
import android.net.wifi.WifiManager
import android.os.Process
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.AgentBridgeApp
import com.rallalin.agentbridge.BridgeHarness
import com.rallalin.agentbridge.container
import com.rallalin.agentbridge.core.ErrorCode
import com.rallalin.agentbridge.core.OpResult
import com.rallalin.agentbridge.core.SystemToggle.AUTO_ROTATE
import com.rallalin.agentbridge.core.SystemToggle.DARK_THEME
import com.rallalin.agentbridge.core.SystemToggle.WIFI
import com.rallalin.agentbridge.idleMainUntil
import com.rallalin.agentbridge.stubs.StubShizuku
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

private const val MIN = 60_000L

@RunWith(AndroidJUnit4::class)
class SystemTogglesTest {
    private val app = ApplicationProvider.getApplicationContext<AgentBridgeApp>()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val log get() = app.container.eventLog.recent.value
    private val wifi = app.getSystemService(WifiManager::class.java)!!

    private fun rotation() = Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)

    private fun restoreAlarm(toggle: String) =
        alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getStringExtra("toggle") == toggle }

    private fun restored(): String {
        idleMainUntil { log.any { it.kind == "toggle_restored" } }
        return log.first { it.kind == "toggle_restored" }.detail
    }

    /** The restore alarm's broadcast, delivered to ToggleRestore.Receiver. */
    private fun fireRestore(toggle: String) = restoreAlarm(toggle).operation!!.send().let { restored() }

    private fun denyWriteSettings() = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)

    @Test fun agentSwitchesWifiOverTheShizukuShellAndItsRestoreAlarmPutsItBack() {
        val h = BridgeHarness().connect()
        try {
            assertEquals(listOf("AUTO_ROTATE"), h.container.deviceState.snapshot().availableToggles)
            StubShizuku.install()
            val sent = System.currentTimeMillis()
            val out = h.command("""{"type":"set_system_toggle","id":"t1","toggle":"WIFI","enabled":false,"restoreAfterMinutes":30}""")
            assertEquals("APPLIED", out["status"]!!.jsonPrimitive.content)
            assertFalse(wifi.isWifiEnabled)
            assertTrue(restoreAlarm("WIFI").triggerAtMs - sent in 30 * MIN..30 * MIN + 5_000)

            assertEquals("put wifi back to on", fireRestore("WIFI"))
            assertTrue(wifi.isWifiEnabled)
        } finally { StubShizuku.uninstall(); h.close() }
    }

    @Test fun withoutSettingsAccessTheShizukuShellIsUsedAndARefusedRestoreIsLoggedAsFailed() = runBlocking {
        denyWriteSettings()
        assertEquals(emptyList<Any>(), SystemToggles(app).available())
        val refused = SystemToggles(app).set(AUTO_ROTATE, true, 5) as OpResult.Unsupported
        assertEquals(ErrorCode.TOGGLE_NOT_AVAILABLE to "Setup → Modify system settings, or Setup → Shizuku", refused.errorCode to refused.howToEnable)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        StubShizuku.install()
        try {
            assertTrue(SystemToggles(app).available().containsAll(listOf(WIFI, AUTO_ROTATE, DARK_THEME)))
            assertEquals(OpResult.Ok, SystemToggles(app).set(DARK_THEME, true, null))
        } finally { StubShizuku.uninstall() }

        ToggleRestore.arm(app, AUTO_ROTATE, true, 5)
        assertTrue(fireRestore("AUTO_ROTATE").startsWith("put auto rotate back to on — failed: This phone does not let"))
    }

    @Test fun restoreTimesSurviveLargeDelaysAndAreReArmedOrAppliedByRestorePending() {
        val now = System.currentTimeMillis()
        ToggleRestore.arm(app, WIFI, true, 50_000)
        assertTrue(restoreAlarm("WIFI").triggerAtMs - now in 3_000_000_000L..3_000_005_000L)
        ToggleRestore.arm(app, DARK_THEME, true, 3)
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        // Armed so that it fell due a minute ago, as after a phone was off past its time.
        ToggleRestore.arm(app, AUTO_ROTATE, false, -1)

        ToggleRestore.restorePending(app)
        // Whole minutes left, counted down: 3 min less a moment re-arms for 2.
        assertTrue(restoreAlarm("DARK_THEME").triggerAtMs - now in 2 * MIN..2 * MIN + 5_000)
        assertEquals("put auto rotate back to off", restored())
        assertEquals(0, rotation())
    }
}
