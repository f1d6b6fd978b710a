/*
 * Keeps reminders as one JSON list in SharedPreferences and arms one exact AlarmManager alarm per
 * reminder. Each alarm's PendingIntent is keyed by a request code derived from the reminder id.
 * When the alarm broadcast reaches Receiver, fire posts a notification. It then asks computeNext
 * for the following slot and either stores and re-arms the advanced entry or deletes it, so each
 * firing schedules the next. Every change is a load, modify and save of the whole list. restoreAll
 * re-arms the stored list after alarms are lost.
 */
package com.rallalin.agentbridge.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.rallalin.agentbridge.getContainer
import com.rallalin.agentbridge.notify.Notifications
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Local reminder scheduling: a durable one-shot or repeating (minutes/days, optional run count or
 * end date) alarm with a fixed title + text. State persists in SharedPreferences; [restoreAll]
 * re-arms the stored alarms.
 */
object LocalReminders {
    /**
     * A null nextAtEpochMs means no further occurrence. When both intervals are set, computeNext
     * uses everyMinutes and ignores everyDays.
     */
    @Serializable
    data class Reminder(
        val reminderId: String,
        val title: String,
        val text: String = "",
        val nextAtEpochMs: Long?,
        val everyMinutes: Int? = null,
        val everyDays: Int? = null,
        val maxRuns: Int? = null,
        val runsSoFar: Int = 0,
        val endAtEpochMs: Long? = null,
    )

    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode; encodeDefaults writes
     * default-valued fields too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Create (or replace) a reminder; returns true if an exact alarm was armed. */
    fun schedule(
        context: Context,
        reminderId: String,
        title: String,
        text: String,
        firstAtEpochMs: Long,
        everyMinutes: Int?,
        everyDays: Int?,
        maxRuns: Int?,
        endAtEpochMs: Long?,
    ): Boolean {
        val r = Reminder(
            reminderId = reminderId,
            title = title,
            text = text,
            nextAtEpochMs = firstAtEpochMs,
            everyMinutes = everyMinutes,
            everyDays = everyDays,
            maxRuns = maxRuns,
            endAtEpochMs = endAtEpochMs,
        )
        // The entry is stored before arming so that fire can find it by id. Reusing an id replaces
        // both the stored entry and, through the same request code and FLAG_UPDATE_CURRENT, its
        // alarm.
        upsert(context, r)
        val armed = arm(context, r)
        getContainer(context).eventLog.record(
            "reminder_scheduled",
            "$title — first $firstAtEpochMs, ${everyMinutes?.let { "every ${it}min" } ?: everyDays?.let { "every ${it}d" } ?: "once"}",
        )
        return armed
    }

    fun cancel(context: Context, reminderId: String): Boolean {
        // The alarm cancel and the removal run even when the id was never stored; the result only
        // reports whether it was.
        val had = load(context).any { it.reminderId == reminderId }
        cancelAlarm(context, reminderId)
        remove(context, reminderId)
        if (had) getContainer(context).eventLog.record("reminder_cancelled", reminderId)
        return had
    }

    fun list(context: Context): List<Reminder> {
        // Drop stored entries that have no next occurrence.
        val all = load(context)
        val active = all.filter { it.nextAtEpochMs != null }
        // The pruned list is written back only when something was dropped.
        if (active.size != all.size) save(context, active)
        return active
    }

    /** Re-arm every stored reminder (AlarmManager alarms do not survive a reboot). Fires overdue ones now. */
    fun restoreAll(context: Context) {
        val now = System.currentTimeMillis()
        for (r in load(context)) {
            val next = r.nextAtEpochMs ?: continue
            // An overdue repeating reminder fires once here, and computeNext then skips every
            // missed slot up to the first future one.
            if (next <= now) fire(context, r.reminderId) else arm(context, r)
        }
    }

    private fun fire(context: Context, reminderId: String) {
        val r = load(context).firstOrNull { it.reminderId == reminderId } ?: return
        // The notification id matches the alarm request code: 12 hash bits give 0..4095, so codes
        // fall in 6000..10095.
        Notifications.reminder(context, (reminderId.hashCode() and 0xFFF) + REQUEST_BASE, r.title, r.text.ifBlank { r.title })
        // Counts this firing, so maxRuns 3 stops after the third notification.
        val runs = r.runsSoFar + 1
        val next = computeNext(r, runs, System.currentTimeMillis())
        if (next == null) {
            cancelAlarm(context, reminderId)
            remove(context, reminderId)
        } else {
            val advanced = r.copy(nextAtEpochMs = next, runsSoFar = runs)
            upsert(context, advanced)
            arm(context, advanced)
        }
        getContainer(context).eventLog.record("reminder_fired", "${r.title} (run $runs${r.maxRuns?.let { " of $it" } ?: ""})")
    }

    /** Next occurrence, or null when a one-shot is done, the recurrence ended, or the run cap is hit. */
    private fun computeNext(r: Reminder, runsSoFar: Int, firedAt: Long): Long? {
        // For example, with maxRuns 3, the third firing passes runsSoFar 3 and returns null.
        if (r.maxRuns != null && runsSoFar >= r.maxRuns) return null
        var next = r.nextAtEpochMs ?: firedAt
        val step = when {
            r.everyMinutes != null -> r.everyMinutes.toLong() * 60_000L
            r.everyDays != null -> r.everyDays.toLong() * 86_400_000L
            else -> return null // one-shot that just fired
        }
        // A zero or negative interval ends the recurrence; otherwise the loop below would never
        // pass firedAt.
        if (step <= 0) return null
        // Steps at least once and past every missed slot. With next 1,000, a 10-minute step of
        // 600,000 and firedAt 1,500,000, the result goes 601,000, then 1,201,000, then 1,801,000.
        do { next += step } while (next <= firedAt)
        // The end check runs after stepping, so an occurrence exactly at endAtEpochMs is still
        // kept.
        if (r.endAtEpochMs != null && next > r.endAtEpochMs) return null
        return next
    }

    private fun arm(context: Context, r: Reminder): Boolean {
        val at = r.nextAtEpochMs ?: return false
        val am = context.getSystemService(AlarmManager::class.java) ?: return false
        // setExactAndAllowWhileIdle can throw when the app may not set exact alarms; that is
        // logged and reported as false.
        return try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(context, r.reminderId))
            true
        } catch (t: Throwable) {
            Log.w(TAG, "could not arm reminder ${r.reminderId}", t); false
        }
    }

    private fun cancelAlarm(context: Context, reminderId: String) {
        runCatching { context.getSystemService(AlarmManager::class.java)?.cancel(pending(context, reminderId)) }
    }

    private fun pending(context: Context, reminderId: String): PendingIntent {
        // PendingIntent matching ignores extras, so the action, package and request code alone
        // identify the alarm for cancel.
        val intent = Intent(ACTION).setPackage(context.packageName).putExtra(EXTRA_ID, reminderId)
        // FLAG_UPDATE_CURRENT refreshes the extras on an existing PendingIntent with the same
        // code.
        return PendingIntent.getBroadcast(context, (reminderId.hashCode() and 0xFFF) + REQUEST_BASE, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun prefs(context: Context): SharedPreferences = context.applicationContext.getSharedPreferences("local_reminders", Context.MODE_PRIVATE)

    private fun load(context: Context): List<Reminder> =
        runCatching {
            // Any read or decode failure yields an empty list, and the next save then overwrites
            // the stored value.
            prefs(context).getString("list", null)?.let { json.decodeFromString(ListSerializer(Reminder.serializer()), it) } ?: emptyList()
        }.getOrDefault(emptyList())

    private fun save(context: Context, list: List<Reminder>) {
        // commit writes synchronously, so the load that immediately follows in upsert or fire sees
        // the change.
        prefs(context).edit().putString("list", json.encodeToString(ListSerializer(Reminder.serializer()), list)).commit()
    }

    private fun upsert(context: Context, r: Reminder) {
        // Replacing an entry also moves it to the end of the list.
        save(context, load(context).filterNot { it.reminderId == r.reminderId } + r)
    }

    private fun remove(context: Context, reminderId: String) {
        save(context, load(context).filterNot { it.reminderId == reminderId })
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != ACTION) return
            val id = intent.getStringExtra(EXTRA_ID) ?: return
            // The application context is used so that prefs and system services outlive the
            // receiver call.
            fire(context.applicationContext, id)
        }
    }

    private const val ACTION = "com.rallalin.agentbridge.FIRE_REMINDER"
    private const val EXTRA_ID = "reminderId"
    private const val REQUEST_BASE = 6000
    private const val TAG = "LocalReminders"
}
