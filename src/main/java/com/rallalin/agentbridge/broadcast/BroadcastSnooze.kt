/*
 * Schedules a snoozed broadcast to ring again. snooze packs every field of a BroadcastUiState into
 * intent extras on a PendingIntent broadcast and arms an AlarmManager wake-up alarm. When the
 * alarm fires, the Receiver rebuilds the state from those extras and hands it to
 * BroadcastRegistry.show. The extras are the only link between the two, so a field added to
 * BroadcastUiState has to be written here and read back in onReceive under the same key.
 */
package com.rallalin.agentbridge.broadcast

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * "Remind me": rings the same broadcast again after a number of minutes, through an alarm that
 * survives the call screen and the app's process being gone.
 */
object BroadcastSnooze {

    private const val TAG = "BroadcastSnooze"
    const val ACTION = "com.rallalin.agentbridge.BROADCAST_SNOOZE"

    /**
     * These keys are shared by snooze and Receiver, so changing one leaves alarms already armed
     * under the old key without that value.
     */
    private const val EXTRA_ID = "broadcastId"
    private const val EXTRA_AUDIO_URL = "audioUrl"
    private const val EXTRA_FROM = "fromLabel"
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_ALLOW_SNOOZE = "allowSnooze"

    /** Show [state] again [minutes] from now. */
    fun snooze(context: Context, state: BroadcastUiState, minutes: Int) {
        val app = context.applicationContext
        // With no AlarmManager the snooze is dropped without a log entry.
        val am = app.getSystemService(AlarmManager::class.java) ?: return
        // Example: minutes = 10 at now = 1_000_000 gives 1_600_000 ms, since minutes is widened to
        // Long before the multiply.
        val at = dueAt(System.currentTimeMillis(), minutes)
        val intent = Intent(app, Receiver::class.java)
            .setAction(ACTION)
            .putExtra(EXTRA_ID, state.broadcastId)
            .putExtra(EXTRA_AUDIO_URL, state.audioUrl)
            .putExtra(EXTRA_FROM, state.fromLabel)
            .putExtra(EXTRA_TITLE, state.title)
            .putExtra(EXTRA_ALLOW_SNOOZE, state.allowSnooze)
        // One alarm per broadcast: snoozing the same one again replaces the earlier alarm.
        val pending = PendingIntent.getBroadcast(
            app,
            state.broadcastId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        try {
            // Without the exact-alarm grant (Android 12+) the reminder still comes, only a little
            // later than asked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            }
        } catch (e: SecurityException) {
            // A refused alarm is only logged; the caller is not told, and the broadcast does not
            // ring again.
            Log.w(TAG, "could not arm the snooze for ${state.broadcastId}", e)
        }
    }

    /** When a snooze of [minutes] taken at [now] rings. */
    internal fun dueAt(now: Long, minutes: Int): Long = now + minutes * 60_000L

    /** Rings the snoozed broadcast again. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any intent that was not built by snooze is ignored.
            if (intent.action != ACTION) return
            val id = intent.getStringExtra(EXTRA_ID) ?: return
            // Missing strings become empty, and a missing allowSnooze flag counts as true, so the
            // Remind button stays offered.
            val state = BroadcastUiState(
                broadcastId = id,
                audioUrl = intent.getStringExtra(EXTRA_AUDIO_URL).orEmpty(),
                fromLabel = intent.getStringExtra(EXTRA_FROM).orEmpty(),
                title = intent.getStringExtra(EXTRA_TITLE).orEmpty(),
                allowSnooze = intent.getBooleanExtra(EXTRA_ALLOW_SNOOZE, true),
            )
            BroadcastRegistry.show(context.applicationContext, state)
        }
    }
}
