/*
 * Checks LocalReminders' scheduling, firing and re-arming against Robolectric's shadow
 * AlarmManager and NotificationManager. Reminders are scheduled through the command bus or an
 * agent command sent through the harness. Alarms are found by the reminderId extra on their
 * PendingIntent, and firing means sending that intent or handing it to LocalReminders.Receiver.
 * Next times are read back with LocalReminders.list. The cases cover repeat intervals, run caps,
 * end dates, skipped slots, and restoring alarms when the app starts again after a reboot.
 */
package com.rallalin.agentbridge.reminder

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.AgentBridgeApp
import com.rallalin.agentbridge.BridgeHarness
import com.rallalin.agentbridge.container
import com.rallalin.agentbridge.core.ScheduleLocalReminder
import com.rallalin.agentbridge.core.SetSystemToggle
import com.rallalin.agentbridge.core.SystemToggle
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * One minute in milliseconds.
 */
private const val MIN = 60_000L

@RunWith(AndroidJUnit4::class)
class LocalRemindersTest {
    private val app = ApplicationProvider.getApplicationContext<AgentBridgeApp>()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val shade = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Notification permission is granted up front so fired reminders can be posted.
     */
    init { shadowOf(app).grantPermissions(POST_NOTIFICATIONS) }

    /**
     * The one alarm whose saved intent has extra set to value. It is null when none matches, or
     * when more than one does.
     */
    private fun alarm(extra: String, value: String) =
        alarms.scheduledAlarms.singleOrNull { shadowOf(it.operation).savedIntent.getStringExtra(extra) == value }

    /**
     * The title is the id in upper case and the text is empty, which is why a missed "missed"
     * reminder posts "MISSED".
     */
    private fun schedule(id: String, first: Long, every: Int? = null, days: Int? = null, maxRuns: Int? = null, end: Long? = null) = runBlocking {
        app.container.bus.run(ScheduleLocalReminder(id, id.uppercase(), "", first, every, days, maxRuns, end), "test")
    }

    /** The alarm's broadcast, as AlarmManager delivers it to LocalReminders.Receiver. */
    private fun fire(id: String) = LocalReminders.Receiver().onReceive(app, shadowOf(alarm("reminderId", id)!!.operation).savedIntent)

    /**
     * The stored next time for a reminder, or null once it is no longer listed.
     */
    private fun next(id: String) = LocalReminders.list(app).singleOrNull { it.reminderId == id }?.nextAtEpochMs

    @Test fun agentSchedulesAReminderThatFiresAndIsCancelled() {
        val h = BridgeHarness().connect()
        try {
            val at = System.currentTimeMillis() + 5 * MIN
            // A reminder every 10 minutes, first due in 5 minutes.
            val out = h.command("""{"type":"schedule_local_reminder","id":"r1","reminderId":"pills","title":"Pills","text":"Take two","firstAtEpochMs":$at,"everyMinutes":10}""")
            assertEquals("APPLIED", out["status"]!!.jsonPrimitive.content)
            assertEquals(at, alarm("reminderId", "pills")!!.triggerAtMs)
            assertEquals(at, h.container.deviceState.snapshot().localReminders.single().nextAtEpochMs)

            // Sending the PendingIntent fires the reminder as AlarmManager would.
            alarm("reminderId", "pills")!!.operation!!.send()
            h.idleUntil { shade.allNotifications.isNotEmpty() }
            val posted = shade.allNotifications.single().extras
            assertEquals("Pills" to "Take two", posted.getString("android.title") to posted.getString("android.text"))
            // After firing, the alarm is re-armed one interval later, at at + 10 minutes.
            assertEquals(at + 10 * MIN, alarm("reminderId", "pills")!!.triggerAtMs)

            assertEquals("APPLIED", h.command("""{"type":"cancel_local_reminder","id":"c1","reminderId":"pills"}""")["status"]!!.jsonPrimitive.content)
            assertTrue(alarms.scheduledAlarms.isEmpty() && h.container.deviceState.snapshot().localReminders.isEmpty())
            // Cancelling an unknown id is not an error; the detail explains that there was nothing
            // to cancel.
            assertEquals("No reminder pills was scheduled, so there was nothing to cancel.",
                h.command("""{"type":"cancel_local_reminder","id":"c2","reminderId":"pills"}""")["detail"]!!.jsonPrimitive.content)
        } finally { h.close() }
    }

    @Test fun firingReArmsUntilTheRunCapOrEndDateAndSkipsMissedSlots() {
        val now = System.currentTimeMillis()
        // With a first time of now+1 and a 10-minute interval, firing once gives now+11. The
        // second firing reaches maxRuns=2, so neither a listing nor an alarm remains.
        schedule("capped", now + MIN, every = 10, maxRuns = 2)
        fire("capped")
        assertEquals(now + 11 * MIN, next("capped"))
        fire("capped")
        assertNull(next("capped") ?: alarm("reminderId", "capped"))

        // The end is now+16. The slot after now+1 is now+11, which is still before the end; the
        // one after that, now+21, passes it, so the reminder ends.
        schedule("ending", now + MIN, every = 10, end = now + 16 * MIN)
        fire("ending")
        assertEquals(now + 11 * MIN, next("ending"))
        fire("ending")
        assertNull(next("ending"))

        // days=1 repeats after 1440 minutes.
        schedule("daily", now + MIN, days = 1)
        fire("daily")
        assertEquals(now + MIN + 1440 * MIN, next("daily"))

        // The first time is 25 minutes past, every 10. The slots now-15 and now-5 have also
        // passed, so the next alarm is now+5.
        schedule("late", now - 25 * MIN, every = 10)
        fire("late")
        assertEquals(now + 5 * MIN, alarm("reminderId", "late")!!.triggerAtMs)

        // With no repeat, one firing removes the reminder.
        schedule("once", now + MIN)
        fire("once")
        assertNull(next("once") ?: alarm("reminderId", "once"))
    }

    @Test fun theAppStartAfterARebootReArmsRemindersAndRestoresAndFiresMissedOnes() {
        val now = System.currentTimeMillis()
        schedule("later", now + 60 * MIN)
        schedule("missed", now - MIN)
        // The toggle is held for 30 minutes, which schedules a restore alarm tagged AUTO_ROTATE.
        runBlocking { app.container.bus.run(SetSystemToggle(SystemToggle.AUTO_ROTATE, true, 30), "test") }
        // A reboot drops every alarm; the process it starts runs the app's start.
        val am = app.getSystemService(AlarmManager::class.java)!!
        // Cancelling every alarm mimics what a reboot drops; onCreate then runs the app's start
        // again.
        alarms.scheduledAlarms.forEach { am.cancel(it.operation!!) }
        app.onCreate()

        assertEquals(now + 60 * MIN, alarm("reminderId", "later")!!.triggerAtMs)
        // The reminder whose time passed during the reboot fires once at start and is then
        // removed.
        assertEquals("MISSED", shade.allNotifications.single().extras.getString("android.title"))
        assertNull(next("missed"))
        val restoreIn = alarm("toggle", "AUTO_ROTATE")!!.triggerAtMs - now
        // The restore time falls between 29 and 30 minutes after now, allowing for time that
        // passed during the case.
        assertTrue("$restoreIn", restoreIn in 29 * MIN..30 * MIN)
    }
}
