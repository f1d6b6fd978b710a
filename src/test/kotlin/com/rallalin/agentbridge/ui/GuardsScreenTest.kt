/*
 * Drives the Guards tab of MainActivity under Robolectric by clicking its controls as a user
 * would. It then checks the effect both in the app's store and on the emulated device: settings,
 * audio volumes, scheduled alarms and the event log. The helpers scroll the single scrollable list
 * to a label before acting, because lazy items off screen are not in the semantics tree, and
 * waitFor polls for work the app finishes after a click returns. StubShizuku and BroadcastRegistry
 * are process-wide, so each test resets them afterwards.
 */
package com.rallalin.agentbridge.ui

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.alarm.AlarmScheduler
import com.rallalin.agentbridge.broadcast.BroadcastRegistry
import com.rallalin.agentbridge.container
import com.rallalin.agentbridge.core.VolumeStream
import com.rallalin.agentbridge.shows
import com.rallalin.agentbridge.stubs.StubShizuku
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Each control of the Guards tab, clicked as a user would, and what it did to the phone. */
@RunWith(AndroidJUnit4::class)
class GuardsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application
    private val c get() = rule.activity.container
    /**
     * A getter rather than a stored value: each read takes the store's current state, which is
     * what lets the assertions after waitFor see the update.
     */
    private val state get() = c.store.state.value

    /**
     * Both objects outlive the activity, so an installed binder or a raised broadcast would carry
     * into the next test; the tier test relies on starting at Basic.
     */
    @After fun tidy() { StubShizuku.uninstall(); BroadcastRegistry.clear() }

    private fun guards() = rule.onNodeWithText("Guards").performClick()
    /**
     * Scrolls the one node with a scroll-to action until a node containing the text is composed;
     * substring matching lets a short label such as "Active" bring in the full sentence.
     */
    private fun show(text: String) =
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    private fun click(text: String) { show(text); rule.onNodeWithText(text).performClick() }
    /**
     * A switch is found by being toggleable and sharing a parent with its label, since the label
     * text is not on the switch node itself.
     */
    private fun switch(label: String) = rule.onNode(isToggleable() and hasAnySibling(hasText(label)))
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(15_000, done)
    /**
     * The detail of the first entry of kind "command" in the recent log, or an empty string when
     * there is none, so the startsWith checks simply keep polling.
     */
    private fun lastCommand() = c.eventLog.recent.value.firstOrNull { it.kind == "command" }?.detail.orEmpty()
    /**
     * Stepping back to STARTED and then to RESUMED runs the activity's resume again, which is when
     * the screen reads the grants anew.
     */
    private fun resume() = rule.activityRule.scenario.run { moveToState(Lifecycle.State.STARTED); moveToState(Lifecycle.State.RESUMED) }
    /**
     * Puts this app's accessibility service in the enabled list, which is how the app tells that
     * its guard service is on.
     */
    private fun guardOn() = Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        "${app.packageName}/${app.packageName}.accessibility.GuardAccessibilityService")

    @Test fun blockAppsPickStartCountDownAndLift() {
        val videos = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.videos"; name = "Main"; nonLocalizedLabel = "Videos"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.videos" }
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), videos)
        guards()
        click("Choose apps")
        // The picker loads its list asynchronously, so the test waits until the label is composed.
        waitFor { rule.onAllNodesWithText("Videos").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Videos").performClick()
        rule.onNodeWithText("Done").performClick()
        assertEquals(setOf("com.example.videos"), state.blockedPackages)
        // 30 - 15, then held at the floor of 15 minutes.
        show("30 min")
        repeat(2) { rule.onAllNodesWithText("−")[0].performClick() }
        rule.onNodeWithText("15 min").assertExists()
        // Taken before the click, so the expected end is this moment plus 15 × 60,000 = 900,000
        // ms, checked with a 5-second tolerance.
        val clicked = System.currentTimeMillis()
        click("Start the block")
        waitFor { lastCommand().startsWith("block_apps from ui") }
        assertEquals(clicked + 15 * 60_000.0, state.blockUntilEpochMs.toDouble(), 5_000.0)
        // The countdown reads the store; with a second and a half left the card ends the block itself.
        c.store.update { it.copy(blockUntilEpochMs = System.currentTimeMillis() + 330_000) }
        // 330,000 ms is 5.5 minutes, and the card reads 5, so part of a minute is dropped.
        show("Active"); rule.onNodeWithText("Active — 5 minute(s) left.").assertExists()
        c.store.update { it.copy(blockUntilEpochMs = System.currentTimeMillis() + 1_500) }
        // When the start button comes back, the card has ended the block on its own.
        waitFor { rule.onAllNodesWithText("Start the block").fetchSemanticsNodes().isNotEmpty() }
        c.store.update { it.copy(blockUntilEpochMs = System.currentTimeMillis() + 60_000) }
        click("Lift the block")
        waitFor { lastCommand().startsWith("clear_app_blocks from ui") }
        assertEquals(0L, state.blockUntilEpochMs)
    }

    @Test fun armedToggleArmsTheButtonLayerAndDisarmingHandsItBack() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        // Starts from "1" so that the change to "0" on arming can be seen.
        Settings.Global.putString(app.contentResolver, "power_button_long_press", "1")
        guards()
        show("Armed"); switch("Armed").performClick()
        waitFor { state.powerGuardArmed }
        assertEquals("0", Settings.Global.getString(app.contentResolver, "power_button_long_press"))
        show("Layer 1"); rule.shows("Long-press power does nothing — the button is disarmed.")
        switch("Armed").performClick()
        waitFor { !state.powerGuardArmed }
        assertEquals("1", Settings.Global.getString(app.contentResolver, "power_button_long_press"))
        rule.shows("Long-press power opens the power menu.")
    }

    @Test fun volumeSetOnceHoldReassertAndRelease() {
        val am = app.getSystemService(AudioManager::class.java)!!
        guards()
        click("alarm")
        // The volume slider is the node offering the SetProgress action; progress 3 picks level 3.
        val slider = rule.onNode(SemanticsMatcher.keyIsDefined(SetProgress))
        slider.performSemanticsAction(SetProgress) { it(3f) }
        click("Set once")
        waitFor { am.getStreamVolume(AudioManager.STREAM_ALARM) == 3 }
        assertNull(state.volumeLockStream)
        slider.performSemanticsAction(SetProgress) { it(4f) }
        click("Hold open")
        waitFor { state.volumeLockStream == VolumeStream.ALARM }
        assertEquals(4, state.volumeLockLevel)
        rule.shows("Holding alarm at 4.")
        // Lowers the alarm volume from outside the app; the hold must raise it back to 4.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        waitFor { am.getStreamVolume(AudioManager.STREAM_ALARM) == 4 }
        click("Release the lock")
        waitFor { state.volumeLockStream == null }
    }

    @Test fun ringMeSubmitsCallMeWithTheText() {
        guards()
        click("Ring me")
        waitFor { lastCommand().startsWith("call_me from ui") }
        assertEquals("Time to stand up and stretch", BroadcastRegistry.state.value?.title)
    }

    @Test fun alarmSteppersWrapAndScheduleAndTheAlarmArmsMaxesAndCalls() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // 00:55 puts both steppers at a wrap-around edge.
        c.store.update { it.copy(alarmHour = 0, alarmMinute = 55) }
        guards()
        show("Minute")
        fun step(label: String, sign: String) = rule.onAllNodes(hasText(sign) and hasAnySibling(hasText("Minute")))[if (label == "Hour") 0 else 1].performClick()
        // Hour 0 minus gives 23, and minute 55 plus gives 00; the minute wrap does not carry into
        // the hour, hence 23:00.
        step("Hour", "−"); step("Minute", "+")
        assertEquals(23 to 0, state.alarmHour to state.alarmMinute)
        rule.onNodeWithText("23").assertExists(); rule.onNodeWithText("00").assertExists()
        switch("Enabled").performClick()
        assertEquals(AlarmScheduler.nextAt(System.currentTimeMillis(), 23, 0), alarms.peekNextScheduledAlarm()!!.triggerAtMs)
        step("Hour", "+")
        // Changing the hour while the alarm is enabled reschedules it, here to the next midnight.
        assertEquals(AlarmScheduler.nextAt(System.currentTimeMillis(), 0, 0), alarms.peekNextScheduledAlarm()!!.triggerAtMs)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        // Firing the alarm arms the power guard and places a call logged as coming from the alarm.
        waitFor { state.powerGuardArmed && c.eventLog.recent.value.any { it.detail.startsWith("call_me from alarm") } }
        val am = app.getSystemService(AudioManager::class.java)!!
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM))
        switch("Enabled").performClick()
        assertFalse(state.alarmGuardEnabled)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun resistUninstallNeedsTheGuardThenStoresTheFlag() {
        guards()
        show("Bounce me out of App Info")
        switch("Bounce me out of App Info").assertIsNotEnabled()
        // The screen notices the new setting only on resume.
        guardOn(); resume()
        switch("Bounce me out of App Info").assertIsEnabled().performClick()
        assertTrue(state.uninstallGuardEnabled)
        assertEquals("enabled", c.eventLog.recent.value.first { it.kind == "uninstall_guard" }.detail)
    }

    @Test fun tierBannerFollowsTheGrantsOnResumeAndLastActionShowsTheNewestCommand() {
        guards()
        rule.onNodeWithText("Tier: Basic").assertExists()
        StubShizuku.install(); guardOn(); resume()
        rule.onNodeWithText("Tier: Shell (Shizuku)").assertExists()
        show("Force-stop blocked apps")
        c.eventLog.record("command", "set_torch from server: applied")
        // An entry of another kind comes after the command, yet Last action still shows the
        // command.
        c.eventLog.record("other", "not a command")
        show("Last action"); rule.onNodeWithText("set_torch from server: applied").assertExists()
    }
}
