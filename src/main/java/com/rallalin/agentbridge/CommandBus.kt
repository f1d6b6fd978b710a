package com.rallalin.agentbridge

import android.app.NotificationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.rallalin.agentbridge.accessibility.GuardAccessibilityService
import com.rallalin.agentbridge.broadcast.BroadcastRegistry
import com.rallalin.agentbridge.broadcast.BroadcastUiState
import com.rallalin.agentbridge.control.DisplaySettings
import com.rallalin.agentbridge.control.LocationHub
import com.rallalin.agentbridge.control.MediaKeys
import com.rallalin.agentbridge.control.SystemToggles
import com.rallalin.agentbridge.control.TorchController
import com.rallalin.agentbridge.core.BlockApps
import com.rallalin.agentbridge.core.BroadcastVoice
import com.rallalin.agentbridge.core.CallContact
import com.rallalin.agentbridge.core.CallMe
import com.rallalin.agentbridge.core.CancelLocalReminder
import com.rallalin.agentbridge.core.ClearAppBlocks
import com.rallalin.agentbridge.core.Command
import com.rallalin.agentbridge.core.CommandOutcome
import com.rallalin.agentbridge.core.ErrorCode
import com.rallalin.agentbridge.core.GetDeviceInfo
import com.rallalin.agentbridge.core.MediaControl
import com.rallalin.agentbridge.core.Navigate
import com.rallalin.agentbridge.core.Notify
import com.rallalin.agentbridge.core.OpResult
import com.rallalin.agentbridge.core.OpenUrl
import com.rallalin.agentbridge.core.PlayMedia
import com.rallalin.agentbridge.core.ReleaseVolumeLock
import com.rallalin.agentbridge.core.RingerMode
import com.rallalin.agentbridge.core.ScheduleLocalReminder
import com.rallalin.agentbridge.core.SendSms
import com.rallalin.agentbridge.core.SetBrightness
import com.rallalin.agentbridge.core.SetDnd
import com.rallalin.agentbridge.core.SetLocationTracking
import com.rallalin.agentbridge.core.SetPowerGuard
import com.rallalin.agentbridge.core.SetRingerMode
import com.rallalin.agentbridge.core.SetScreenTimeout
import com.rallalin.agentbridge.core.SetSystemToggle
import com.rallalin.agentbridge.core.SetTorch
import com.rallalin.agentbridge.core.SetVolume
import com.rallalin.agentbridge.core.UnlockScreen
import com.rallalin.agentbridge.core.UpdateApp
import com.rallalin.agentbridge.core.WhatsAppCall
import com.rallalin.agentbridge.core.WhatsAppMessage
import com.rallalin.agentbridge.core.wireJson
import com.rallalin.agentbridge.enforce.TelephonyOps
import com.rallalin.agentbridge.media.MediaPlayback
import com.rallalin.agentbridge.notify.Notifications
import com.rallalin.agentbridge.permissions.Permissions
import com.rallalin.agentbridge.power.PowerButtonGuard
import com.rallalin.agentbridge.reminder.LocalReminders
import com.rallalin.agentbridge.screen.ScreenUnlock
import com.rallalin.agentbridge.update.UpdateState
import com.rallalin.agentbridge.volume.VolumeController
import com.rallalin.agentbridge.web.UrlOpener
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Runs each [Command] through its handler and turns what happened into a [CommandOutcome],
 * which the event log keeps as a "command" entry.
 */
class CommandBus(private val container: Container) {

    private val context get() = container.app

    /** Run [command] in the background; the screens read its answer from the event log. */
    fun submit(command: Command, source: String = "ui"): Job =
        container.scope.launch { run(command, source) }

    suspend fun run(command: Command, source: String): CommandOutcome {
        val started = System.currentTimeMillis()
        val result = try {
            dispatch(command)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            OpResult.Failed("The handler broke: ${e.javaClass.simpleName} ${e.message.orEmpty()}".trim())
        }
        val outcome = outcomeOf(
            command.id, kindOf(command), result, container.enforcer().tier.label,
            container.deviceState.deviceId(), started, System.currentTimeMillis(),
        )
        container.eventLog.record("command", "${outcome.kind} from $source: ${outcome.detail ?: outcome.status.name.lowercase()}")
        // A command may have changed what the server sees of this phone beyond the store.
        container.bridge.pushState()
        return outcome
    }

    private suspend fun dispatch(command: Command): OpResult = when (command) {
        is CallContact -> TelephonyOps(context).call(command.to, command.reason)
        is SendSms -> TelephonyOps(context).sms(command.to, command.text)
        is WhatsAppCall -> TelephonyOps(context).whatsAppCall(command.to, command.video)
        is WhatsAppMessage -> TelephonyOps(context).whatsAppMessage(command.to, command.text)
        is SetBrightness -> DisplaySettings(context).setBrightness(command.percent, command.auto)
        is SetScreenTimeout -> DisplaySettings(context).setScreenTimeout(command.seconds)
        is SetTorch -> TorchController(context).set(command.on)
        is MediaControl -> MediaPlayback.of(context).let {
            if (it.isLoaded) it.control(command.action) else MediaKeys(context).dispatch(command.action)
        }
        is PlayMedia -> MediaPlayback.of(context)
            .play(command.tracks, command.mode, command.startIndex, command.startAtSeconds)
        is OpenUrl -> UrlOpener(context).open(command.url, command.title)
        is ScheduleLocalReminder -> scheduleReminder(command)
        is CancelLocalReminder ->
            if (LocalReminders.cancel(context, command.reminderId)) OpResult.Ok
            else OpResult.Info("No reminder ${command.reminderId} was scheduled, so there was nothing to cancel.")
        is SetSystemToggle -> SystemToggles(context).set(command.toggle, command.enabled, command.restoreAfterMinutes)
        is SetLocationTracking -> trackLocation(command)
        is SetVolume -> setVolume(command)
        is ReleaseVolumeLock -> {
            val held = container.store.state.value.volumeLockStream
            container.store.update { it.copy(volumeLockStream = null) }
            if (held != null) OpResult.Ok else OpResult.Info("No volume was being held.")
        }
        is SetDnd -> setDnd(command.enabled)
        is SetRingerMode -> setRingerMode(command.mode)
        is Navigate -> GuardAccessibilityService.instance?.let {
            if (it.navigate(command.action)) OpResult.Ok
            else OpResult.Failed("The system did not perform ${command.action.name.lowercase()}.")
        } ?: needsAccessibility("navigate the phone")
        is Notify -> notify(command)
        is GetDeviceInfo -> OpResult.Info(deviceInfo())
        is UnlockScreen -> ScreenUnlock.unlock(context, command.reason)
        is UpdateApp -> updateApp()
        is BroadcastVoice -> ring(
            BroadcastUiState(command.broadcastId, command.audioUrl, command.fromLabel, command.title, command.allowSnooze),
        )
        // A blank id sends no ack: the server keeps no broadcast for a call-me.
        is CallMe -> ring(BroadcastUiState("", "tts:${command.reason}", "Your agent", command.reason, false))
        is BlockApps -> blockApps(command)
        is ClearAppBlocks -> {
            container.store.update { it.copy(blockUntilEpochMs = 0L) }
            OpResult.Ok
        }
        is SetPowerGuard -> setPowerGuard(command)
    }

    private fun scheduleReminder(c: ScheduleLocalReminder): OpResult {
        if (c.title.isBlank()) return OpResult.Failed("A reminder needs a title.")
        val armed = LocalReminders.schedule(
            context, c.reminderId, c.title, c.text, c.firstAtEpochMs,
            c.everyMinutes, c.everyDays, c.maxRuns, c.endAtEpochMs,
        )
        return if (armed) OpResult.Ok else OpResult.Partial(
            "the reminder is stored and will be re-armed at the next app start",
            "Android would not arm an exact alarm for it, so it may fire late",
            "Settings → Apps → Special app access → Alarms & reminders",
        )
    }

    private fun trackLocation(c: SetLocationTracking): OpResult {
        if (c.on && !Permissions.hasLocation(context)) return OpResult.Unsupported(
            "Location permission is not granted to the app, so there is nothing to stream.",
            "Settings → Apps → Wellbeing AI → Permissions → Location",
            ErrorCode.NO_LOCATION_PERMISSION,
        )
        LocationHub.set(c.on, c.intervalSeconds)
        return OpResult.Ok
    }

    private fun setVolume(c: SetVolume): OpResult {
        val volume = VolumeController(context)
        val result = volume.set(c.stream, c.level)
        val landed = result is OpResult.Ok || result is OpResult.Info
        if (c.lock && landed) {
            container.store.update {
                it.copy(volumeLockStream = c.stream, volumeLockLevel = c.level.coerceIn(0, volume.maxLevel(c.stream)))
            }
        }
        return result
    }

    private fun setDnd(enabled: Boolean): OpResult {
        if (!Permissions.hasNotificationPolicyAccess(context)) return OpResult.Unsupported(
            "Do Not Disturb can only be switched with Do Not Disturb access.",
            "Setup → Do Not Disturb access",
            ErrorCode.NO_PERMISSION,
        )
        val nm = context.getSystemService(NotificationManager::class.java)
            ?: return OpResult.Failed("This device exposes no NotificationManager.")
        val filter = if (enabled) NotificationManager.INTERRUPTION_FILTER_PRIORITY else NotificationManager.INTERRUPTION_FILTER_ALL
        nm.setInterruptionFilter(filter)
        return if (nm.currentInterruptionFilter == filter) OpResult.Ok
        else OpResult.Failed("Do Not Disturb was asked to turn ${if (enabled) "on" else "off"} and did not.")
    }

    private fun setRingerMode(mode: RingerMode): OpResult {
        val am = context.getSystemService(AudioManager::class.java)
            ?: return OpResult.Failed("This device exposes no AudioManager.")
        val wanted = when (mode) {
            RingerMode.SILENT -> AudioManager.RINGER_MODE_SILENT
            RingerMode.VIBRATE -> AudioManager.RINGER_MODE_VIBRATE
            RingerMode.NORMAL -> AudioManager.RINGER_MODE_NORMAL
        }
        return try {
            am.ringerMode = wanted
            if (am.ringerMode == wanted) OpResult.Ok
            else OpResult.Failed("The ringer stayed in another mode.")
        } catch (e: SecurityException) {
            OpResult.Unsupported(
                "Silencing the ringer needs Do Not Disturb access.",
                "Setup → Do Not Disturb access",
                ErrorCode.NO_PERMISSION,
            )
        }
    }

    private fun notify(c: Notify): OpResult {
        if (c.title.isBlank()) return OpResult.Failed("A notification needs a title.")
        if (!Permissions.canPostNotifications(context)) return OpResult.Unsupported(
            "Notifications are turned off for this app.",
            "Setup → Notifications",
            ErrorCode.NO_PERMISSION,
        )
        Notifications.reminder(context, NOTIFY_BASE + (c.id.hashCode() and 0xFFF), c.title, c.text.ifBlank { c.title })
        return OpResult.Ok
    }

    private fun deviceInfo(): String {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        val network = when {
            caps == null -> "no network"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile data"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "another network"
        }
        return "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), on $network."
    }

    private suspend fun updateApp(): OpResult {
        val updater = container.updater
        return when (val state = updater.check(updater.effectiveUrl())) {
            is UpdateState.Available -> updater.downloadAndInstall(state.manifest)
            is UpdateState.UpToDate -> OpResult.Unsupported(
                "Version ${updater.currentVersionName()} is already the latest.",
                errorCode = ErrorCode.ALREADY_LATEST,
            )
            is UpdateState.Failed -> OpResult.Failed(state.reason)
            else -> OpResult.Failed("The update check ended without an answer.")
        }
    }

    private fun ring(state: BroadcastUiState): OpResult {
        BroadcastRegistry.show(context, state)
        return if (Permissions.canDrawOverlays(context)) OpResult.Ok else OpResult.Partial(
            "the call screen was started",
            "Android may hold it back while the app is in the background",
            "Setup → Display over other apps",
            ErrorCode.BACKGROUND_LAUNCH_BLOCKED,
        )
    }

    private fun blockApps(c: BlockApps): OpResult {
        if (c.packages.isEmpty()) return OpResult.Failed("No apps were named, so there is nothing to block.")
        if (c.untilEpochMs <= System.currentTimeMillis()) return OpResult.Failed("The block would already be over.")
        container.store.update { it.copy(blockedPackages = c.packages, blockUntilEpochMs = c.untilEpochMs) }
        return if (GuardAccessibilityService.instance != null) OpResult.Ok else OpResult.Partial(
            "the block is stored",
            "nothing enforces it while the accessibility guard is off",
            "Setup → accessibility guard",
            ErrorCode.NO_ACCESSIBILITY,
        )
    }

    private fun setPowerGuard(c: SetPowerGuard): OpResult {
        // The button first: the Guards screen redraws on the store change and reads the setting then.
        val button = if (c.armed) PowerButtonGuard.arm(context) else PowerButtonGuard.disarm(context)
        container.store.update { it.copy(powerGuardArmed = c.armed, powerGuardReason = c.reason) }
        val missing = listOfNotNull(
            "the power button (needs the one-time ADB grant)".takeUnless { button },
            "closing the power menu (needs the accessibility guard)".takeIf { GuardAccessibilityService.instance == null },
        )
        if (!c.armed || missing.isEmpty()) return OpResult.Ok
        return OpResult.Partial("the guard is armed and shutdowns are recorded", "not held: ${missing.joinToString("; ")}", "Setup")
    }

    private fun needsAccessibility(what: String): OpResult = OpResult.Unsupported(
        "The accessibility guard is off, so nothing can $what.",
        "Setup → accessibility guard",
        ErrorCode.NO_ACCESSIBILITY,
    )

    internal companion object {
        private const val NOTIFY_BASE = 7000
        private val CODE_TAG = Regex("""^\[([A-Z_]+)]""")

        /** The command's wire name, e.g. "set_torch". */
        fun kindOf(command: Command): String =
            wireJson.encodeToJsonElement(Command.serializer(), command).jsonObject["type"]!!.jsonPrimitive.content

        /**
         * What the server is told. A "[CODE]" tag that a handler put at the front of its text names
         * the error more exactly than the result type's default.
         */
        fun outcomeOf(
            id: String, kind: String, result: OpResult, tier: String, deviceId: String, startedAt: Long, now: Long,
        ): CommandOutcome {
            val (status, detail, hint) = when (result) {
                OpResult.Ok -> Triple(CommandOutcome.Status.APPLIED, null, null)
                is OpResult.Info -> Triple(CommandOutcome.Status.APPLIED, result.detail, null)
                is OpResult.Partial -> Triple(
                    CommandOutcome.Status.PARTIAL, "Done: ${result.applied}. Not done: ${result.missing}.", result.howToEnable,
                )
                is OpResult.Unsupported -> Triple(CommandOutcome.Status.UNSUPPORTED, result.reason, result.howToEnable)
                is OpResult.Failed -> Triple(CommandOutcome.Status.FAILED, result.reason, null)
            }
            val tagged = (result as? OpResult.Partial)?.applied ?: detail
            val code = tagged?.let { CODE_TAG.find(it)?.groupValues?.get(1) }
                ?.let { name -> ErrorCode.entries.firstOrNull { it.name == name } }
                ?: result.errorCode
            return CommandOutcome(id, kind, status, tier, now, detail, hint, deviceId, code, now - startedAt)
        }
    }
}
