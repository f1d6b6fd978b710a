package com.rallalin.agentbridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.rallalin.agentbridge.alarm.AlarmScheduler
import com.rallalin.agentbridge.power.PowerButtonGuard

/**
 * After a reboot: the app's start has already re-armed reminders and toggle restores; this adds
 * the alarm guard and the call owed for a shutdown while the power guard was armed.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val state = context.getContainer().store.state.value
        if (state.alarmGuardEnabled) AlarmScheduler.schedule(context, state.alarmHour, state.alarmMinute)
        PowerButtonGuard.escalateAfterBoot(context)
    }
}
