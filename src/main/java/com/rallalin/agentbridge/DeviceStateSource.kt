package com.rallalin.agentbridge

import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import com.rallalin.agentbridge.bridge.DeviceState
import com.rallalin.agentbridge.bridge.InstalledApp
import com.rallalin.agentbridge.bridge.LocalReminderState
import com.rallalin.agentbridge.control.SystemToggles
import com.rallalin.agentbridge.media.MediaPlayback
import com.rallalin.agentbridge.pairing.ServerDiscovery
import com.rallalin.agentbridge.reminder.LocalReminders

/** This phone as the server sees it. */
class DeviceStateSource(private val container: Container) {

    private val context get() = container.app

    /** ANDROID_ID, stable for this app on this phone. */
    fun deviceId(): String =
        runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: "unknown-${Build.MODEL}"

    fun snapshot(): DeviceState {
        val state = container.store.state.value
        val now = System.currentTimeMillis()
        val enforcer = container.enforcer()
        val pm = context.packageManager
        return DeviceState(
            deviceId = deviceId(),
            label = ServerDiscovery.deviceLabel(),
            tier = enforcer.tier.label,
            capabilities = enforcer.capabilities.map { it.name }.sorted(),
            appVersion = container.updater.currentVersionName(),
            androidSdk = Build.VERSION.SDK_INT,
            blockedPackages = state.blockedPackages.sorted(),
            blockedUntilEpochMs = state.blockUntilEpochMs.takeIf { state.appBlockActive(now) },
            powerGuardArmed = state.powerGuardArmed,
            powerGuardReason = state.powerGuardReason,
            volumeLocked = state.volumeLockStream != null,
            batteryPercent = context.getSystemService(BatteryManager::class.java)
                ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 },
            lastSeenEpochMs = now,
            availableToggles = SystemToggles(context).available().map { it.name },
            installedApps = pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), PackageManager.MATCH_ALL,
            ).map { InstalledApp(it.loadLabel(pm).toString(), it.activityInfo.packageName) }
                .filter { it.pkg != context.packageName }.distinctBy { it.pkg }.sortedBy { it.label },
            usage = null,
            nowPlaying = MediaPlayback.of(context).snapshot(),
            localReminders = LocalReminders.list(context).map {
                LocalReminderState(
                    it.reminderId, it.title, it.text, it.nextAtEpochMs, it.everyMinutes, it.everyDays,
                    it.maxRuns, it.runsSoFar, it.endAtEpochMs,
                )
            },
        )
    }
}
