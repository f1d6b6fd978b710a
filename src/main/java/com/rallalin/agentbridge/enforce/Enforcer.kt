package com.rallalin.agentbridge.enforce

import android.content.Context
import com.rallalin.agentbridge.accessibility.GuardAccessibilityService
import com.rallalin.agentbridge.control.AppLauncher
import com.rallalin.agentbridge.control.DisplaySettings
import com.rallalin.agentbridge.control.SystemToggles
import com.rallalin.agentbridge.control.TorchController
import com.rallalin.agentbridge.core.Capability
import com.rallalin.agentbridge.permissions.Permissions
import com.rallalin.agentbridge.push.Push
import com.rallalin.agentbridge.shizuku.ShizukuBridge
import com.rallalin.agentbridge.update.Updater
import com.rallalin.agentbridge.getContainer

/**
 * What this phone can do right now: only capabilities whose code exists in this build and whose
 * grant is held. The tier is the strongest grant behind them.
 */
class Enforcer(context: Context) {

    enum class Tier(val label: String) {
        BASIC("Basic"),
        GUARDED("Accessibility guard"),
        SHELL("Shell (Shizuku)"),
    }

    val capabilities: Set<Capability>
    val tier: Tier

    init {
        val guard = GuardAccessibilityService.isEnabled(context) || GuardAccessibilityService.instance != null
        val shell = ShizukuBridge.isReady()
        val overlay = Permissions.canDrawOverlays(context)
        val updater: Updater = getContainer(context).updater
        tier = when {
            shell -> Tier.SHELL
            guard -> Tier.GUARDED
            else -> Tier.BASIC
        }
        capabilities = buildSet {
            addAll(TelephonyOps(context).capabilities())
            add(Capability.SET_VOLUME)
            add(Capability.LOCK_VOLUME)
            add(Capability.MEDIA_CONTROL)
            add(Capability.PLAY_MEDIA)
            add(Capability.LOCAL_REMINDER)
            add(Capability.GET_DEVICE_INFO)
            add(Capability.RECORD_SHUTDOWN)
            add(Capability.UNLOCK_SCREEN)
            if (guard) {
                add(Capability.SOFT_APP_BLOCK)
                add(Capability.DISMISS_POWER_MENU)
                add(Capability.RESIST_UNINSTALL)
                add(Capability.NAVIGATE)
                add(Capability.LOCK_SCREEN)
            }
            // The force-stop is the accessibility guard's, so it needs the guard as well as the shell.
            if (shell && guard) add(Capability.HARD_APP_BLOCK)
            if (Permissions.hasWriteSecureSettings(context)) add(Capability.DISARM_POWER_BUTTON)
            if (overlay) {
                add(Capability.RING_AS_CALL)
                add(Capability.VOICE_BROADCAST)
            }
            if (AppLauncher(context).canStartFromBackground()) add(Capability.OPEN_URL)
            if (Permissions.hasNotificationPolicyAccess(context)) add(Capability.SET_DND)
            if (TorchController(context).hasFlash()) add(Capability.SET_TORCH)
            if (DisplaySettings(context).canWrite()) {
                add(Capability.SET_BRIGHTNESS)
                add(Capability.SET_SCREEN_TIMEOUT)
            }
            if (SystemToggles(context).available().isNotEmpty()) add(Capability.SET_SYSTEM_TOGGLE)
            if (Permissions.canPostNotifications(context)) add(Capability.NOTIFY)
            if (Push.isConfigured(context)) add(Capability.WAKE_VIA_PUSH)
            if (updater.canInstallPackages()) add(Capability.SELF_UPDATE)
            if (Permissions.hasLocation(context)) add(Capability.SET_LOCATION_TRACKING)
        }
    }
}
