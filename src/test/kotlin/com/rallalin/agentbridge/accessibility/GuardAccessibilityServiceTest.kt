package com.rallalin.agentbridge.accessibility

import android.Manifest
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.ActivityManager
import android.provider.Settings
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.AgentBridgeApp
import com.rallalin.agentbridge.AgentState
import com.rallalin.agentbridge.idleMainUntil
import com.rallalin.agentbridge.power.PowerButtonGuard
import com.rallalin.agentbridge.stubs.StubShizuku
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The accessibility guard, fed the window changes the system would send it. */
@RunWith(AndroidJUnit4::class)
class GuardAccessibilityServiceTest {
    private val app = ApplicationProvider.getApplicationContext<AgentBridgeApp>()
    private val c = app.container
    private val service = Robolectric.buildService(GuardAccessibilityService::class.java).create()

    @After fun tidy() { service.destroy(); StubShizuku.uninstall() }

    /** One new window; returns the global actions the guard pressed for it. */
    private fun window(pkg: String, cls: String = "", text: String? = null): List<Int> {
        val done = shadowOf(service.get()).globalActionsPerformed
        val before = done.size
        service.get().onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pkg; className = cls; text?.let { this.text.add(it) }
        })
        return done.drop(before)
    }
    private fun cover() = Shadow.extract<ShadowWindowManagerImpl>(service.get().getSystemService(WindowManager::class.java))
        .views.singleOrNull() as TextView?
    private fun set(change: (AgentState) -> AgentState) = c.store.update(change)
    private fun last(kind: String) = c.eventLog.recent.value.firstOrNull { it.kind == kind }?.detail

    @Test fun aBlockedAppIsLeftWhileTheBlockRunsAndForceStoppedWithShizuku() {
        val now = System.currentTimeMillis()
        assertFalse(AgentState(blockUntilEpochMs = now + 60_000).appBlockActive(now))
        assertFalse(AgentState(blockedPackages = setOf("a"), blockUntilEpochMs = now).appBlockActive(now))
        set { it.copy(blockedPackages = setOf("com.example.videos"), blockUntilEpochMs = now + 60_000) }
        assertEquals(listOf(GLOBAL_ACTION_HOME), window("com.example.videos"))
        assertEquals("sent home from com.example.videos", last("app_blocked"))
        assertTrue(cover()!!.text.startsWith("com.example.videos is blocked until "))
        assertEquals(emptyList<Int>(), window("com.example.maps"))
        assertNull(cover())
        set { it.copy(blockUntilEpochMs = now - 1) }
        assertEquals(emptyList<Int>(), window("com.example.videos"))
        // With Shizuku the guard has its shell force-stop the app instead.
        set { it.copy(blockUntilEpochMs = now + 60_000) }
        StubShizuku.install()
        assertEquals(emptyList<Int>(), window("com.example.videos"))
        idleMainUntil { last("app_blocked") == "force-stopped com.example.videos" }
        assertTrue(shadowOf(app.getSystemService(ActivityManager::class.java)).isPackageForceStopped("com.example.videos"))
    }

    @Test fun thePowerMenuIsClosedOnlyWhileArmed() {
        assertEquals(emptyList<Int>(), window("com.android.systemui", "GlobalActionsDialog"))
        set { it.copy(powerGuardArmed = true) }
        assertEquals(listOf(GLOBAL_ACTION_BACK), window("com.android.systemui", "GlobalActionsDialog"))
        assertEquals(listOf(GLOBAL_ACTION_BACK), window("android", "android.app.Dialog", "Power off"))
        assertEquals(emptyList<Int>(), window("com.example.videos", "GlobalActionsDialog"))
    }

    @Test fun thisAppsUninstallScreenIsLeftWhileTheGuardIsOnAndThePowerButtonHandedBackFirst() {
        val installer = "com.android.packageinstaller.UninstallerActivity"
        assertEquals(emptyList<Int>(), window("com.google.android.packageinstaller", installer, "Uninstall Wellbeing AI?"))
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        Settings.Global.putString(app.contentResolver, "power_button_long_press", "1")
        PowerButtonGuard.arm(app)
        set { it.copy(uninstallGuardEnabled = true, powerGuardArmed = true) }
        assertEquals(emptyList<Int>(), window("com.google.android.packageinstaller", installer, "Uninstall Other App?"))
        assertEquals(listOf(GLOBAL_ACTION_HOME), window("com.google.android.packageinstaller", installer, "Uninstall Wellbeing AI?"))
        assertEquals("1", Settings.Global.getString(app.contentResolver, "power_button_long_press"))
        assertNotNull(last("uninstall_bounced"))
    }
}
