/*
 * Exercises MainActivity's Setup tab under Robolectric. Each grant row's button must start the
 * right system settings screen, and the copy button must put the adb grant command on the
 * clipboard. Re-check and "Set it all up" must change how many rows read Granted. Robolectric
 * records started activities and grants, so the test checks those records.
 */
package com.rallalin.agentbridge.ui

import android.Manifest
import android.content.ClipboardManager
import android.provider.Settings
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.stubs.StubShizuku
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Setup tab: one row per grant, each showing whether it is held and opening its screen. */
@RunWith(AndroidJUnit4::class)
class SetupScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun tidy() = StubShizuku.uninstall()

    /** The grants card is a lazy item below the fold: bring it in, then the [i]th node with [text]. */
    private fun click(text: String, i: Int = 0) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onAllNodesWithText(text)[i].performScrollTo().performClick()
    }
    private fun granted() = rule.onAllNodesWithText("Granted").fetchSemanticsNodes().size

    @Test fun eachGrantRowOpensItsSettingsScreen() {
        // Each call takes the next started intent off Robolectric's queue, so the calls must
        // follow the clicks one for one.
        val opened = { shadowOf(rule.activity).nextStartedActivity }
        rule.onNodeWithText("App version", substring = true).assertExists()
        click("Open the settings screen")
        opened().let {
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action)
            // The overlay screen is opened for this package, named by a package: URI.
            assertEquals("package:com.rallalin.agentbridge", it.dataString)
        }
        listOf(
            Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
            Settings.ACTION_MANAGE_WRITE_SETTINGS, Settings.ACTION_ACCESSIBILITY_SETTINGS,
        ).forEachIndexed { i, action ->
            click("Open settings", i)
            assertEquals(action, opened().action)
        }
        click("Copy command")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("adb shell pm grant com.rallalin.agentbridge android.permission.WRITE_SECURE_SETTINGS", clip.getItemAt(0).text)
    }

    @Test fun recheckReadsTheGrantsAgainAndShizukuSetsItAllUp() {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Re-check"))
        val before = granted()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        StubShizuku.install()
        // The new permission and the Shizuku binder show only after Re-check reads the grants
        // again; two more rows then read Granted.
        click("Re-check")
        assertEquals(before + 2, granted())
        click("Set it all up")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Granted all 10 — nothing left to tap.").fetchSemanticsNodes().isNotEmpty() }
        // "Set it all up" grants the rest through Shizuku's shell; the banner counts 10 grants
        // while seven rows read Granted.
        assertEquals(7, granted()) // every row
    }
}
