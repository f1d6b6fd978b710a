/*
 * Switches one system toggle and verifies it. set runs apply on the IO dispatcher. apply checks
 * the hardware feature, picks a route, and writes through Settings.System, WifiManager or a
 * Shizuku shell command, then polls the phone's reported state through settle. The outcome is Ok
 * when the read-back matches, Failed when it never does within five seconds, and Partial when the
 * state cannot be read; only Ok arms ToggleRestore. route is consulted afresh on every call, so
 * gaining or losing a permission or Shizuku changes what available and set allow at once.
 */
package com.rallalin.agentbridge.control

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import com.rallalin.agentbridge.core.ErrorCode
import com.rallalin.agentbridge.core.OpResult
import com.rallalin.agentbridge.core.SystemToggle
import com.rallalin.agentbridge.permissions.Permissions
import com.rallalin.agentbridge.shizuku.ShizukuBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The notification-shade switches: Wi-Fi, Bluetooth, mobile data and the rest.
 *
 * Ordinary apps may change almost none of them, so each goes the one way this
 * phone allows: auto-rotate through "Modify system settings", everything
 * through the Shizuku shell when it is running, Wi-Fi through WifiManager on
 * Android 9 and older. Every change is read back before it is called done.
 */
class SystemToggles(private val context: Context) {

    private enum class Route { SYSTEM_SETTING, WIFI_MANAGER, SHELL }

    /**
     * Switch [toggle] to [enabled]; with [restoreAfterMinutes], schedule it back
     * to the other state once that many minutes have passed.
     */
    suspend fun set(toggle: SystemToggle, enabled: Boolean, restoreAfterMinutes: Int?): OpResult {
        // Shell commands and read-back polls block, so all of it runs on the IO pool.
        val result = withContext(Dispatchers.IO) { apply(toggle, enabled) }
        // Only a confirmed Ok schedules the restore, with the opposite state; a Partial change is
        // never undone automatically.
        if (restoreAfterMinutes != null && result == OpResult.Ok) {
            ToggleRestore.arm(context, toggle, !enabled, restoreAfterMinutes)
        }
        return result
    }

    /** The toggles this phone can switch right now. */
    fun available(): List<SystemToggle> =
        SystemToggle.entries.filter { hasHardware(it) && route(it) != null }

    private suspend fun apply(toggle: SystemToggle, enabled: Boolean): OpResult {
        val name = label(toggle)
        // Missing hardware is reported before the route is chosen, so a phone without NFC says so
        // even when Shizuku is running.
        if (!hasHardware(toggle)) return OpResult.Unsupported(
            "This phone has no $name hardware, so there is nothing to switch.",
            errorCode = ErrorCode.NOT_SUPPORTED_ON_DEVICE,
        )
        val route = route(toggle) ?: return notAvailable(toggle)

        when (route) {
            // Writing 1 turns auto-rotate on and 0 turns it off. A SecurityException here ends in
            // the same not-available answer as having no route.
            Route.SYSTEM_SETTING -> try {
                Settings.System.putInt(
                    context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, if (enabled) 1 else 0,
                )
            } catch (e: SecurityException) {
                Log.w(TAG, "denied writing auto-rotate", e)
                return notAvailable(toggle)
            }

            Route.WIFI_MANAGER -> {
                val accepted = try {
                    @Suppress("DEPRECATION")
                    context.getSystemService(WifiManager::class.java)?.setWifiEnabled(enabled) == true
                } catch (e: SecurityException) {
                    Log.w(TAG, "denied switching Wi-Fi", e)
                    false
                }
                // False covers both a missing WifiManager and a refusal, and both are reported as
                // not available.
                if (!accepted) return notAvailable(toggle)
            }

            // The return inside onFailure leaves apply itself, which works because onFailure is
            // inline; on success, control falls through to the read-back.
            Route.SHELL -> ShizukuBridge.exec(command(toggle, enabled)).onFailure {
                return OpResult.Failed(
                    "The shell would not switch $name: ${it.message}",
                    ErrorCode.TOGGLE_NOT_AVAILABLE,
                )
            }
        }

        val state = if (enabled) "on" else "off"
        // Example: Bluetooth switched on that still reads off after every poll yields "Bluetooth
        // was switched on, but it still reads off 5s later".
        return when (settle(enabled) { read(toggle) }) {
            true -> OpResult.Ok
            false -> OpResult.Failed(
                "$name was switched $state, but it still reads ${if (enabled) "off" else "on"} " +
                    "${SETTLE_MS / 1000}s later — something on this phone is holding it.",
                ErrorCode.TOGGLE_DID_NOT_STICK,
            )
            // Null from settle means read gave nothing, for example dark theme in automatic mode
            // or a missing system service.
            null -> OpResult.Partial(
                applied = "$name was switched $state",
                missing = "this phone gives no way to read $name back, so it is unconfirmed",
            )
        }
    }

    /** How [toggle] can be changed on this phone right now, or null when it cannot. */
    private fun route(toggle: SystemToggle): Route? = when {
        // The order decides the route. Auto-rotate prefers the settings grant over the shell,
        // Wi-Fi prefers the shell over WifiManager, and the other toggles have only the shell.
        toggle == SystemToggle.AUTO_ROTATE && Permissions.canWriteSettings(context) -> Route.SYSTEM_SETTING
        ShizukuBridge.isReady() -> Route.SHELL
        // From Android 10, setWifiEnabled is a no-op returning false for ordinary apps.
        toggle == SystemToggle.WIFI && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> Route.WIFI_MANAGER
        else -> null
    }

    /**
     * Only auto-rotate has a second way in, so only its hint names the settings grant.
     */
    private fun notAvailable(toggle: SystemToggle): OpResult = OpResult.Unsupported(
        "This phone does not let this app switch ${label(toggle)} with the access it holds now.",
        howToEnable = if (toggle == SystemToggle.AUTO_ROTATE) {
            "Setup → Modify system settings, or Setup → Shizuku"
        } else "Setup → Shizuku",
        errorCode = ErrorCode.TOGGLE_NOT_AVAILABLE,
    )

    private fun command(toggle: SystemToggle, on: Boolean): String {
        val svc = if (on) "enable" else "disable"
        // Every toggle maps to one shell command. This when is exhaustive over SystemToggle, as
        // are those in read and label, so a new entry will not compile until it is handled in all
        // three.
        return when (toggle) {
            SystemToggle.WIFI -> "svc wifi $svc"
            SystemToggle.BLUETOOTH -> "svc bluetooth $svc"
            SystemToggle.MOBILE_DATA -> "svc data $svc"
            SystemToggle.AIRPLANE_MODE -> "cmd connectivity airplane-mode $svc"
            SystemToggle.AUTO_ROTATE -> "settings put system accelerometer_rotation ${if (on) 1 else 0}"
            SystemToggle.BATTERY_SAVER -> "cmd power set-mode ${if (on) 1 else 0}"
            SystemToggle.DARK_THEME -> "cmd uimode night ${if (on) "yes" else "no"}"
            // The location service ignores location_mode writes from Android 11 on.
            SystemToggle.LOCATION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                "cmd location set-location-enabled $on"
            } else {
                "settings put secure location_mode ${if (on) 3 else 0}"
            }
            SystemToggle.NFC -> "svc nfc $svc"
        }
    }

    /** The toggle's state as the phone reports it, or null when it cannot be read. */
    private fun read(toggle: SystemToggle): Boolean? = try {
        // Each branch gives null when its system service is absent, which settle treats as
        // unreadable.
        val resolver = context.contentResolver
        // Example for Bluetooth: a missing BLUETOOTH_ON gives -1 and so null, 0 gives false, and 1
        // or 2 give true.
        when (toggle) {
            SystemToggle.WIFI -> context.getSystemService(WifiManager::class.java)?.isWifiEnabled
            // 1 is on, 2 is on but kept through airplane mode.
            SystemToggle.BLUETOOTH -> Settings.Global.getInt(resolver, Settings.Global.BLUETOOTH_ON, -1)
                .takeIf { it >= 0 }?.let { it > 0 }
            SystemToggle.MOBILE_DATA -> context.getSystemService(TelephonyManager::class.java)?.isDataEnabled
            // Airplane mode and auto-rotate default to 0, so a missing setting reads as off rather
            // than unreadable.
            SystemToggle.AIRPLANE_MODE -> Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
            SystemToggle.AUTO_ROTATE -> Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
            SystemToggle.BATTERY_SAVER -> context.getSystemService(PowerManager::class.java)?.isPowerSaveMode
            // Automatic or custom night mode is neither a yes nor a no.
            SystemToggle.DARK_THEME -> when (context.getSystemService(UiModeManager::class.java)?.nightMode) {
                UiModeManager.MODE_NIGHT_YES -> true
                UiModeManager.MODE_NIGHT_NO -> false
                else -> null
            }
            // Before Android 9 the location mode setting is used instead, and any nonzero mode
            // counts as on.
            SystemToggle.LOCATION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.getSystemService(LocationManager::class.java)?.isLocationEnabled
            } else {
                @Suppress("DEPRECATION")
                Settings.Secure.getInt(resolver, Settings.Secure.LOCATION_MODE, 0) != 0
            }
            SystemToggle.NFC -> NfcAdapter.getDefaultAdapter(context)?.isEnabled
        }
    } catch (e: SecurityException) {
        // Only SecurityException is caught; the state then counts as unreadable, and the change as
        // unconfirmed.
        Log.w(TAG, "cannot read ${toggle.name}", e)
        null
    }

    /**
     * Poll [probe] until it reports [want] or [SETTLE_MS] passes: radios take a
     * second or two to come up. Null when the state cannot be read at all.
     */
    private suspend fun settle(want: Boolean, probe: () -> Boolean?): Boolean? {
        // With SETTLE_MS 5000 and POLL_MS 250, the probe runs at most 21 times: once at the start
        // and then after each of 20 waits. A null at any poll ends the wait with null.
        var seen = probe() ?: return null
        var waited = 0L
        while (seen != want && waited < SETTLE_MS) {
            delay(POLL_MS)
            waited += POLL_MS
            seen = probe() ?: return null
        }
        // This is also reached early when the state already matches, so a fast radio returns true
        // on the first read.
        return seen == want
    }

    /**
     * Toggles with no hardware feature to check (airplane mode, auto-rotate, battery saver and
     * dark theme) always count as present.
     */
    private fun hasHardware(toggle: SystemToggle): Boolean {
        val feature = when (toggle) {
            SystemToggle.WIFI -> PackageManager.FEATURE_WIFI
            SystemToggle.BLUETOOTH -> PackageManager.FEATURE_BLUETOOTH
            SystemToggle.MOBILE_DATA -> PackageManager.FEATURE_TELEPHONY
            SystemToggle.LOCATION -> PackageManager.FEATURE_LOCATION
            SystemToggle.NFC -> PackageManager.FEATURE_NFC
            else -> return true
        }
        return context.packageManager.hasSystemFeature(feature)
    }

    private fun label(toggle: SystemToggle): String = when (toggle) {
        SystemToggle.WIFI -> "Wi-Fi"
        SystemToggle.BLUETOOTH -> "Bluetooth"
        SystemToggle.MOBILE_DATA -> "mobile data"
        SystemToggle.AIRPLANE_MODE -> "airplane mode"
        SystemToggle.AUTO_ROTATE -> "auto-rotate"
        SystemToggle.BATTERY_SAVER -> "battery saver"
        SystemToggle.DARK_THEME -> "dark theme"
        SystemToggle.LOCATION -> "location"
        SystemToggle.NFC -> "NFC"
    }

    private companion object {
        const val TAG = "SystemToggles"
        /**
         * This also appears in the failure message as whole seconds, SETTLE_MS / 1000, which is 5.
         */
        const val SETTLE_MS = 5_000L
        const val POLL_MS = 250L
    }
}
