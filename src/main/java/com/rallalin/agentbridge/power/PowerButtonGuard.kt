package com.rallalin.agentbridge.power

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.rallalin.agentbridge.core.CallMe
import com.rallalin.agentbridge.getContainer
import com.rallalin.agentbridge.permissions.Permissions

/**
 * Layer 1 and layer 4 of the power guard.
 *
 * Layer 1: with WRITE_SECURE_SETTINGS, `Settings.Global.power_button_long_press`
 * is set to 0 (do nothing) while armed, and the phone's own value is put back
 * on disarm. The value it replaced is kept in SharedPreferences, so a restart
 * in between cannot lose it.
 *
 * Layer 4: a shutdown while armed is recorded, and on the next boot it is
 * logged and turned into a call.
 */
object PowerButtonGuard {

    private const val TAG = "PowerButtonGuard"
    private const val KEY = "power_button_long_press"
    private const val PREFS = "power_button_guard"
    private const val SAVED = "saved_long_press"

    /** Stored in place of the previous value when the phone had none set. */
    private const val UNSET = ""

    @Volatile
    private var watching = false

    /** What long-pressing power does right now, in words. */
    fun describeCurrent(context: Context): String =
        when (val value = Settings.Global.getString(context.contentResolver, KEY)) {
            null -> "Long-press power does this phone's default (usually the power menu)."
            "0" -> "Long-press power does nothing — the button is disarmed."
            "1" -> "Long-press power opens the power menu."
            "2" -> "Long-press power switches the phone off."
            "3" -> "Long-press power switches the phone off without asking."
            "4" -> "Long-press power opens the voice assistant."
            "5" -> "Long-press power opens the assistant."
            else -> "Long-press power is set to mode $value."
        }

    /** Make long-press power do nothing. False without WRITE_SECURE_SETTINGS or when it did not stick. */
    fun arm(context: Context): Boolean {
        if (!Permissions.hasWriteSecureSettings(context)) return false
        val prefs = prefs(context)
        // Only the first arm saves: a second one would save our own 0 and lose the real value.
        if (!prefs.contains(SAVED)) {
            val previous = Settings.Global.getString(context.contentResolver, KEY)
            prefs.edit().putString(SAVED, previous ?: UNSET).commit()
        }
        return write(context, "0")
    }

    /** Give long-press power back its previous behaviour. */
    fun disarm(context: Context): Boolean {
        if (!Permissions.hasWriteSecureSettings(context)) return false
        val prefs = prefs(context)
        val target = when (val saved = prefs.getString(SAVED, null)) {
            UNSET -> null
            null -> {
                // Nothing saved, yet the button is dead: hand back the power menu rather than
                // leave it so.
                if (Settings.Global.getString(context.contentResolver, KEY) == "0") "1" else return true
            }
            else -> saved
        }
        val restored = write(context, target)
        if (restored) prefs.edit().remove(SAVED).commit()
        return restored
    }

    /** Called when the phone shuts down while the guard is armed. */
    fun recordShutdown(context: Context) {
        val container = getContainer(context)
        container.store.update { it.copy(shutdownRecordedAtEpochMs = System.currentTimeMillis()) }
        container.eventLog.record("shutdown_recorded", "the phone was switched off while the power guard was armed")
    }

    /** Called on boot: a recorded shutdown becomes a call, once. */
    fun escalateAfterBoot(context: Context) {
        val container = getContainer(context)
        val at = container.store.state.value.shutdownRecordedAtEpochMs
        if (at == 0L) return
        container.eventLog.record("shutdown_escalated", "switched off at $at while armed; calling")
        container.store.update { it.copy(shutdownRecordedAtEpochMs = 0L) }
        container.bus.submit(CallMe("The phone was switched off while the power guard was armed."), source = "guard")
    }

    /**
     * Listen for shutdown for as long as this process lives. Android delivers
     * ACTION_SHUTDOWN to registered receivers only, so a manifest entry alone
     * never hears it on current versions.
     */
    fun watchShutdown(context: Context) {
        if (watching) return
        watching = true
        // ACTION_SHUTDOWN is a protected broadcast, so exporting lets nobody but the system in.
        ContextCompat.registerReceiver(
            context.applicationContext,
            ShutdownReceiver(),
            IntentFilter(Intent.ACTION_SHUTDOWN),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    private fun write(context: Context, value: String?): Boolean = try {
        Settings.Global.putString(context.contentResolver, KEY, value)
        Settings.Global.getString(context.contentResolver, KEY) == value
    } catch (e: SecurityException) {
        Log.w(TAG, "denied writing $KEY", e)
        false
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

/** Records a shutdown that happens while the power guard is armed. */
class ShutdownReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_SHUTDOWN) return
        val app = context.applicationContext
        if (getContainer(app).store.state.value.powerGuardArmed) PowerButtonGuard.recordShutdown(app)
    }
}
