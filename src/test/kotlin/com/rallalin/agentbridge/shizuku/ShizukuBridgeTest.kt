/*
 * Checks ShizukuBridge, with StubShizuku installed only inside the try so that the not-ready path
 * runs first. exec returns a Result that holds the command output, or a failure whose message is
 * the command's own error. grantEverything grants the app's permissions and adds the guard's
 * accessibility service next to any already enabled. The second case checks GrantReport.summary
 * for the all, none and some-refused cases.
 */
package com.rallalin.agentbridge.shizuku

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.shizuku.ShizukuBridge.GrantReport
import com.rallalin.agentbridge.stubs.StubShizuku
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ShizukuBridgeTest {
    @Test fun theShizukuShellRunsCommandsAndTheGrants() {
        // Before install, isReady is false and exec fails with this message instead of running.
        assertFalse(ShizukuBridge.isReady())
        assertEquals("Shizuku is not running or has not granted permission", ShizukuBridge.exec("true").exceptionOrNull()?.message)
        StubShizuku.install()
        try {
            assertTrue(ShizukuBridge.isReady())
            assertEquals("Night mode: yes", ShizukuBridge.exec("cmd uimode night yes").getOrThrow())
            // A permission the phone does not know: pm's own refusal comes back as the failure.
            assertEquals("`pm grant com.rallalin.agentbridge android.permission.FLY` exited 255: Exception occurred while " +
                "executing 'grant':\njava.lang.IllegalArgumentException: Unknown permission: android.permission.FLY",
                ShizukuBridge.exec("pm grant com.rallalin.agentbridge android.permission.FLY").exceptionOrNull()?.message)
            // The user's other accessibility service stays on beside the guard.
            val app = ApplicationProvider.getApplicationContext<Context>()
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.other/.Reader")
            val report = ShizukuBridge.grantEverything(app).getOrThrow()
            // No refusals, and 10 grants.
            assertEquals(emptyList<String>() to 10, report.refused to report.granted.size)
            // The guard is added after the existing entry, joined with a colon.
            assertEquals("com.other/.Reader:com.rallalin.agentbridge/com.rallalin.agentbridge.accessibility.GuardAccessibilityService",
                Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES))
        } finally { StubShizuku.uninstall() }
    }

    @Test fun grantSummarySaysAllNoneOrWhichWereRefused() {
        assertEquals("Granted all 2 — nothing left to tap.", GrantReport(listOf("A", "B"), emptyList()).summary)
        // When nothing was granted, the summary names only the first refusal, with its reason.
        assertEquals("Nothing could be granted: A (no)", GrantReport(emptyList(), listOf("A (no)", "B (no)")).summary)
        // Refused names are cut at their first " (", so "C (x (y))" becomes "C".
        assertEquals("Granted 1; 2 refused: B; C", GrantReport(listOf("A"), listOf("B (no)", "C (x (y))")).summary)
    }
}
