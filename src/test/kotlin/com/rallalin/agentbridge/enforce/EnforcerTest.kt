package com.rallalin.agentbridge.enforce

import android.Manifest
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.AgentBridgeApp
import com.rallalin.agentbridge.core.Capability.*
import com.rallalin.agentbridge.stubs.StubShizuku
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class EnforcerTest {
    private val app = ApplicationProvider.getApplicationContext<AgentBridgeApp>()

    @After fun tidy() = StubShizuku.uninstall()

    /** The tier and the guard capabilities, as the enforcer reads the grants held right now. */
    private fun now(): Pair<String, List<String>> = app.container.enforcer().let { e ->
        e.tier.label to listOf(SOFT_APP_BLOCK, HARD_APP_BLOCK, DISMISS_POWER_MENU, DISARM_POWER_BUTTON, RESIST_UNINSTALL)
            .filter { it in e.capabilities }.map { it.name }
    }

    @Test fun theTierAndCapabilitiesFollowTheGrantsHeld() {
        assertEquals("Basic" to emptyList<String>(), now())
        // Shizuku alone: the force-stop is the accessibility guard's, so it is not claimed yet.
        StubShizuku.install()
        assertEquals("Shell (Shizuku)" to emptyList<String>(), now())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${app.packageName}.accessibility.GuardAccessibilityService")
        assertEquals("Shell (Shizuku)" to listOf("SOFT_APP_BLOCK", "HARD_APP_BLOCK", "DISMISS_POWER_MENU", "RESIST_UNINSTALL"), now())
        StubShizuku.uninstall()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        assertEquals("Accessibility guard" to listOf("SOFT_APP_BLOCK", "DISMISS_POWER_MENU", "DISARM_POWER_BUTTON", "RESIST_UNINSTALL"), now())
    }
}
