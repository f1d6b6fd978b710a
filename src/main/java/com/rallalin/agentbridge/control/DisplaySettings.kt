package com.rallalin.agentbridge.control

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.res.Resources
import android.provider.Settings
import android.util.Log
import com.rallalin.agentbridge.core.ErrorCode
import com.rallalin.agentbridge.core.OpResult
import kotlin.ranges.IntRange

/**
 * Screen brightness and the screen-off timeout, written through
 * `Settings.System`.
 *
 * Without the "Modify system settings" grant, both calls return
 * `unsupported(NO_PERMISSION)` naming the grant path. A write that succeeded
 * is re-read before it is reported.
 *
 * Brightness reads the ROM's own limits out of the system resources, but every
 * lookup is guarded, and the 1..255 defaults are the fallback.
 */
class DisplaySettings(private val context: Context) {

    /**
     * Whether `Settings.System.canWrite` is granted. Both calls below check
     * this before writing.
     */
    fun canWrite(): Boolean = Settings.System.canWrite(context)

    /**
     * The percent is clamped to 0..100, and with `auto` it is ignored because no level is written.
     * In manual mode the percent maps linearly onto the ROM's range: 50% of 1..255 gives 1 + 254 *
     * 50 / 100 = 128.
     */
    fun setBrightness(percent: Int, auto: Boolean): OpResult {
        if (!canWrite()) return needsWriteSettings("screen brightness")

        if (auto) {
            // The automatic path writes only the mode and leaves the stored level untouched.
            return if (write(Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC))
                OpResult.Ok
            else failed(
                ErrorCode.NOT_SUPPORTED_ON_DEVICE,
                "This ROM would not switch brightness back to automatic — some builds keep adaptive brightness in their own settings instead.",
            )
        }

        // Switch to manual mode first, then write the level.
        val modeOk = write(Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        val range = brightnessRange()
        // Multiplying before dividing keeps precision, and integer division rounds down, so 0%
        // lands on the range minimum and 100% on the maximum.
        val clamped = percent.coerceIn(0, 100)
        val level = range.first + (range.last - range.first) * clamped / 100
        val levelOk = write(Settings.System.SCREEN_BRIGHTNESS, level)

        return when {
            modeOk && levelOk -> OpResult.Ok
            // A level that sticks while the mode write did not is still useful, so it counts as
            // partial rather than failed.
            levelOk -> OpResult.Partial(
                applied = "brightness was set to $clamped%",
                missing = "the phone would not leave adaptive brightness, so the light sensor may move it again within seconds",
            )
            else -> failed(
                ErrorCode.INTERNAL,
                "The brightness write was accepted and then read back as something else. This ROM is holding the screen level somewhere other than Settings.System.",
            )
        }
    }

    /**
     * [seconds] of `null` means "do not let the screen go to sleep", which is
     * written as the largest value Android accepts rather than a flag.
     */
    fun setScreenTimeout(seconds: Int?): OpResult {
        if (seconds == null) {
            if (!canWrite()) return needsWriteSettings("the screen timeout")
            if (!write(Settings.System.SCREEN_OFF_TIMEOUT, Int.MAX_VALUE)) {
                return failed(
                    ErrorCode.INTERNAL,
                    "The never-sleep write did not stick. This ROM is holding the screen timeout somewhere other than Settings.System.",
                )
            }
            val cap = maximumTimeToLock()
            // Never-sleep is larger than any positive cap, so any admin cap at all makes this
            // partial.
            return if (cap > 0) OpResult.Partial(
                applied = "the screen timeout was set to never",
                missing = "a device-admin policy on this phone caps it at ${cap / 1000}s, so the screen will still lock",
            ) else OpResult.Ok
        }

        // Zero and negative values are rejected before the permission check, so bad input is
        // reported even without the grant.
        if (seconds <= 0) {
            return failed(
                ErrorCode.INTERNAL,
                "A screen timeout of ${seconds}s is not a thing the display can do. Ask for a positive number of seconds.",
            )
        }
        if (!canWrite()) return needsWriteSettings("the screen timeout")

        // The multiply is done in Long so that large inputs cannot overflow Int. For example,
        // 3,000,000 s becomes 3,000,000,000 ms, which is clamped to Int.MAX_VALUE, the same value
        // as never-sleep.
        val millis = (seconds * 1000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        if (!write(Settings.System.SCREEN_OFF_TIMEOUT, millis)) {
            return failed(
                ErrorCode.INTERNAL,
                "The screen-timeout write did not stick. This ROM is holding the value somewhere other than Settings.System.",
            )
        }

        // A device-admin cap shorter than the requested timeout still locks
        // the screen first, so report it as a partial result.
        val cap = maximumTimeToLock()
        // A cap of 0 means no policy, and a cap at or above the request never shortens it. For
        // example, a 60,000 ms cap against a 300 s request reports 60s.
        return if (cap in 1..<millis) OpResult.Partial(
            applied = "the screen timeout was set to ${seconds}s",
            missing = "a device-admin policy on this phone caps it at ${cap / 1000}s, so the screen will still lock at the shorter time",
        ) else OpResult.Ok
    }

    private fun needsWriteSettings(what: String): OpResult = unsupported(
        ErrorCode.NO_PERMISSION,
        "Changing $what needs the \"Modify system settings\" access, which Android only grants from its own Settings screen — there is no permission prompt for it.",
        howToEnable = "Settings → Apps → Special app access → Modify system settings → Wellbeing AI",
    )

    /**
     * The ROM's own brightness range, read out of the system resources.
     * A missing or unreadable resource falls back to the default instead of
     * throwing.
     */
    private fun brightnessRange(): IntRange {
        val resources = Resources.getSystem()
        // Each lookup falls back on its own, so one missing resource does not discard the other.
        val min = integer(resources, "config_screenBrightnessSettingMinimum", FALLBACK_MIN)
        val max = integer(resources, "config_screenBrightnessSettingMaximum", FALLBACK_MAX)
        // Guard against a resource that is present but not a range.
        return if (min < max) min..max else FALLBACK_MIN..FALLBACK_MAX
    }

    /**
     * `getIdentifier` returns 0 for an unknown name, and any exception thrown by the lookup also
     * yields the fallback.
     */
    private fun integer(resources: Resources, name: String, fallback: Int): Int = runCatching {
        val id = resources.getIdentifier(name, "integer", "android")
        if (id == 0) fallback else resources.getInteger(id)
    }.getOrDefault(fallback)

    /**
     * The administrator's ceiling on the screen timeout, in milliseconds, or 0
     * when there is none or it cannot be read.
     */
    private fun maximumTimeToLock(): Long = runCatching {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        // A null admin component asks for the limit across all active admins. A missing service
        // reads as no cap.
        dpm?.getMaximumTimeToLock(null) ?: 0L
    }.getOrDefault(0L)

    /**
     * Writes [value] and re-reads it. Returns whether the phone then reported
     * that value back.
     */
    private fun write(key: String, value: Int): Boolean = try {
        Settings.System.putInt(context.contentResolver, key, value)
        // A successful `putInt` is not trusted on its own; only a matching read-back counts. A key
        // that cannot be read back throws and is caught below.
        Settings.System.getInt(context.contentResolver, key) == value
    } catch (e: SecurityException) {
        Log.w(TAG, "denied writing $key", e)
        false
    } catch (e: Exception) {
        Log.w(TAG, "failed writing $key", e)
        false
    }

    private companion object {
        const val TAG = "DisplaySettings"

        // Used when the system resources give no usable range.
        const val FALLBACK_MIN = 1
        /**
         * These match the per-lookup defaults, so both fallback paths give the same 1..255 range.
         */
        const val FALLBACK_MAX = 255
    }
}
