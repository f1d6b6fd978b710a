package com.rallalin.agentbridge.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.rallalin.agentbridge.core.CallMe
import com.rallalin.agentbridge.core.SetPowerGuard
import com.rallalin.agentbridge.core.VolumeStream
import com.rallalin.agentbridge.getContainer
import com.rallalin.agentbridge.volume.VolumeController
import java.util.Calendar
import java.util.TimeZone

/**
 * The alarm guard: once a day at a chosen local time, arm the power guard,
 * turn the alarm stream all the way up, and call.
 *
 * One exact alarm is kept at a time; when it fires, the next day's is set
 * while the guard stays enabled.
 */
object AlarmScheduler {

    private const val TAG = "AlarmScheduler"
    private const val ACTION = "com.rallalin.agentbridge.ALARM_GUARD"
    private const val REQUEST = 7100

    /** Set the alarm for the next [hour]:[minute] local time, replacing any earlier one. */
    fun schedule(context: Context, hour: Int, minute: Int) {
        val at = nextAt(System.currentTimeMillis(), hour, minute)
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        // Throws when exact alarms are not permitted; the guard then simply does not fire.
        runCatching {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(context))
        }.onFailure { Log.w(TAG, "could not schedule the alarm guard", it) }
    }

    fun cancel(context: Context) {
        runCatching { context.getSystemService(AlarmManager::class.java)?.cancel(pending(context)) }
    }

    /** The next moment after [now] that reads [hour]:[minute] on a clock in [zone]. */
    internal fun nextAt(now: Long, hour: Int, minute: Int, zone: TimeZone = TimeZone.getDefault()): Long {
        val calendar = Calendar.getInstance(zone).apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Adding a calendar day keeps the wall-clock time across a DST change; adding
        // 24 hours would not.
        if (calendar.timeInMillis <= now) calendar.add(Calendar.DAY_OF_YEAR, 1)
        return calendar.timeInMillis
    }

    private fun pending(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST,
            Intent(ACTION).setPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Fires at the alarm time. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != ACTION) return
            val app = context.applicationContext
            val container = getContainer(app)

            container.bus.submit(SetPowerGuard(true, "Alarm guard"), source = "alarm")
            val volume = VolumeController(app)
            volume.set(VolumeStream.ALARM, volume.maxLevel(VolumeStream.ALARM))
            container.bus.submit(CallMe("Your alarm guard time — get up."), source = "alarm")

            val state = container.store.state.value
            if (state.alarmGuardEnabled) schedule(app, state.alarmHour, state.alarmMinute)
        }
    }
}
