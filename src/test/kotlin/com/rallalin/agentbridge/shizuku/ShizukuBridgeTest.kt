package com.rallalin.agentbridge.shizuku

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
        assertFalse(ShizukuBridge.isReady())
        assertEquals("Shizuku is not running or has not granted permission", ShizukuBridge.exec("true").exceptionOrNull()?.message)
        StubShizuku.install()
        try {
            assertTrue(ShizukuBridge.isReady())
            assertEquals("hi there", ShizukuBridge.exec("echo hi; echo there >&2").getOrThrow().replace('\n', ' '))
            assertEquals("`echo no >&2; exit 3` exited 3: no", ShizukuBridge.exec("echo no >&2; exit 3").exceptionOrNull()?.message)
            // The host has no pm, appops or settings: every grant comes back refused, with the shell's reason.
            val report = ShizukuBridge.grantEverything(ApplicationProvider.getApplicationContext()).getOrThrow()
            assertEquals(0 to 10, report.granted.size to report.refused.size)
            assertTrue(report.refused.first(), report.refused.first().startsWith("WRITE_SECURE_SETTINGS (`pm grant com.rallalin.agentbridge"))
        } finally { StubShizuku.uninstall() }
    }

    @Test fun grantSummarySaysAllNoneOrWhichWereRefused() {
        assertEquals("Granted all 2 — nothing left to tap.", GrantReport(listOf("A", "B"), emptyList()).summary)
        assertEquals("Nothing could be granted: A (no)", GrantReport(emptyList(), listOf("A (no)", "B (no)")).summary)
        assertEquals("Granted 1; 2 refused: B; C", GrantReport(listOf("A"), listOf("B (no)", "C (x (y))")).summary)
    }
}
