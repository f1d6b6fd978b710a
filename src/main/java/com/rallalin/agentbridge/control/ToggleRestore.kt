package com.rallalin.agentbridge.control

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.rallalin.agentbridge.core.OpResult
import com.rallalin.agentbridge.core.SystemToggle
import com.rallalin.agentbridge.getContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Plans that put a system setting back to a given state a fixed time from now.
 *
 * The plan is kept in [SharedPreferences] as well as scheduled with AlarmManager, so
 * [restorePending] can re-create it when the alarm has been lost.
 */
object ToggleRestore {

    private const val TAG = "ToggleRestore"
    private const val ACTION = "com.rallalin.agentbridge.RESTORE_TOGGLE"
    private const val EXTRA_TOGGLE = "toggle"
    private const val EXTRA_TO = "restoreTo"
    private const val REQUEST_BASE = 5100

    /** Durable record of what is owed, keyed by the toggle that would be changed. */
    private data class Entry(val to: Boolean, val atMs: Long)

    /**
     * Schedule that [toggle] goes to [restoreTo] in [minutes]. Replaces any earlier plan
     * for the same toggle: turning on and off twice does not leave two restores.
     */
    fun arm(context: Context, toggle: SystemToggle, restoreTo: Boolean, minutes: Int) {
        /**
         * Long arithmetic keeps a large minutes value from overflowing Int.
         */
        val atMs = System.currentTimeMillis() + minutes * 60_000L
        /**
         * The plan is written before scheduling, so it survives a missing AlarmManager or a failed
         * schedule; commit() has it on disk before returning.
         */
        remember(context, toggle, restoreTo, atMs)

        val alarms = context.getSystemService(AlarmManager::class.java) ?: return run {
            Log.w(TAG, "no AlarmManager; ${toggle.name} will only be restored on next boot")
        }
        runCatching {
            alarms.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, atMs, pending(context, toggle, restoreTo),
            )
        }.onFailure { Log.w(TAG, "could not schedule the restore for ${toggle.name}", it) }
    }

    /** Forget a plan and free its AlarmManager slot. */
    fun cancel(context: Context, toggle: SystemToggle) {
        forget(context, toggle)
        runCatching {
            // PendingIntent matching ignores extras, so restoreTo = false still finds the slot
            // armed with either value.
            context.getSystemService(AlarmManager::class.java)
                ?.cancel(pending(context, toggle, restoreTo = false))
        }
    }

    /**
     * Re-create whatever the device lost: overdue restores fire now, the rest are
     * re-armed for the time they were meant to land.
     */
    fun restorePending(context: Context) {
        val now = System.currentTimeMillis()
        for ((toggle, entry) in pending(context)) {
            if (entry.atMs <= now) {
                Log.i(TAG, "${toggle.name} restore was due ${(now - entry.atMs) / 60_000}min ago; applying now")
                apply(context, toggle, entry.to)
            } else {
                // Integer division truncates and arm re-measures from now: 150 s left gives 2 min,
                // landing 30 s early; 30 s left gives 0, raised to 1.
                val minutes = ((entry.atMs - now) / 60_000).toInt().coerceAtLeast(1)
                // arm also rewrites the stored time to the new one.
                arm(context, toggle, entry.to, minutes)
            }
        }
    }

    private fun pending(context: Context, toggle: SystemToggle, restoreTo: Boolean): PendingIntent {
        val intent = Intent(ACTION)
            .setPackage(context.packageName)
            .putExtra(EXTRA_TOGGLE, toggle.name)
            .putExtra(EXTRA_TO, restoreTo)
        // The request code gives each toggle its own alarm slot, and FLAG_UPDATE_CURRENT swaps in
        // the new extras, so a second arm replaces the first.
        return PendingIntent.getBroadcast(
            context, REQUEST_BASE + toggle.ordinal, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun apply(context: Context, toggle: SystemToggle, to: Boolean) {
        // A failed restore is logged, not propagated.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            val result = runCatching {
                SystemToggles(context).set(toggle, to, null)
            }
            // set answers a refusal with a result rather than throwing, so both count as failed.
            val failure = result.exceptionOrNull()?.message ?: when (val r = result.getOrNull()) {
                is OpResult.Failed -> r.reason
                is OpResult.Unsupported -> r.reason
                else -> null
            }
            // The plan is dropped whether or not set succeeded, so a failed restore is not
            // retried.
            forget(context, toggle)
            context.getContainer().eventLog.record(
                "toggle_restored",
                "put ${toggle.name.lowercase().replace('_', ' ')} back to ${if (to) "on" else "off"}" +
                    (failure?.let { " — failed: $it" } ?: ""),
            )
        }
    }

    // ---- durable record ----

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("toggle_restores", Context.MODE_PRIVATE)

    private fun remember(context: Context, toggle: SystemToggle, to: Boolean, atMs: Long) {
        prefs(context).edit().putString(toggle.name, "$to:$atMs").commit()
    }

    private fun forget(context: Context, toggle: SystemToggle) {
        prefs(context).edit().remove(toggle.name).commit()
    }

    /**
     * Keys naming no toggle and values not shaped "true:1700000000000" are skipped.
     */
    private fun pending(context: Context): Map<SystemToggle, Entry> =
        prefs(context).all.mapNotNull { (key, value) ->
            val toggle = SystemToggle.entries.firstOrNull { it.name == key } ?: return@mapNotNull null
            val parts = (value as? String)?.split(':') ?: return@mapNotNull null
            val to = parts.getOrNull(0)?.toBooleanStrictOrNull() ?: return@mapNotNull null
            val at = parts.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
            toggle to Entry(to, at)
        }.toMap()

    /** Receives the scheduled restore alarm and applies it. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != ACTION) return
            val name = intent.getStringExtra(EXTRA_TOGGLE) ?: return
            val toggle = SystemToggle.entries.firstOrNull { it.name == name } ?: return
            // The restore runs after onReceive returns, so it gets the application context; a
            // missing EXTRA_TO means off.
            apply(context.applicationContext, toggle, intent.getBooleanExtra(EXTRA_TO, false))
        }
    }
}
