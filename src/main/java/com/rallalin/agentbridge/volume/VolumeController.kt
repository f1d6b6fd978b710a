package com.rallalin.agentbridge.volume

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.rallalin.agentbridge.core.OpResult
import com.rallalin.agentbridge.core.VolumeStream
import com.rallalin.agentbridge.permissions.Permissions

/**
 * Reads and sets the phone's stream volumes.
 *
 * This controller never reports success it cannot back with a read: it sets,
 * re-reads, and only says [OpResult.Ok] when the level actually landed on the
 * request.
 */
class VolumeController(private val context: Context) {

    private val audio: AudioManager? = context.getSystemService(AudioManager::class.java)

    /** The ceiling for [stream] on this device, or `0` if there is no AudioManager. */
    fun maxLevel(stream: VolumeStream): Int =
        audio?.getStreamMaxVolume(stream.androidStream) ?: 0

    /** The stream's current level, or `0` if there is no AudioManager. */
    fun currentLevel(stream: VolumeStream): Int =
        audio?.getStreamVolume(stream.androidStream) ?: 0

    /**
     * Set [stream] to [level] (clamped to `0..maxLevel`).
     *
     * Returns [OpResult.Ok] only when the read-back level equals the request, so
     * a stuck stream is reported rather than claimed.
     */
    fun set(stream: VolumeStream, level: Int): OpResult {
        val am = audio ?: return OpResult.Failed("No AudioManager on this device.")
        val max = maxLevel(stream)
        // Out-of-range requests are clamped, not refused. With max 15, a request of 20 becomes 15
        // and a request of -3 becomes 0.
        val wanted = level.coerceIn(0, max)

        // Silencing the ringer or notifications needs Do Not Disturb access, so
        // say so instead of trying.
        if (wanted == 0 && stream.silencingNeedsPolicyAccess &&
            !Permissions.hasNotificationPolicyAccess(context)
        ) {
            // This is checked before any AudioManager call, so nothing has changed when this is
            // returned.
            return OpResult.Unsupported(
                "Silencing the ${stream.label} stream needs Do Not Disturb access.",
                howToEnable = "Setup \u2192 Do Not Disturb access",
            )
        }

        // STREAM_MUSIC on a fixed-volume output cannot be set at all. Refuse
        // before trying.
        if (stream == VolumeStream.MUSIC && am.isVolumeFixed) {
            return OpResult.Unsupported(
                "The current audio output controls its own volume, so the phone cannot set the " +
                    "${stream.label} level from here.",
            )
        }

        return try {
            // Flags 0 means the change shows no volume UI.
            am.setStreamVolume(stream.androidStream, wanted, 0)

            // Re-read rather than trust the call. If the stream did not land,
            // step it toward the request with bounded adjusts until it stops
            // moving.
            var landed = currentLevel(stream)
            var attempts = 0
            // Allows at most max + 2 adjusts, which is enough to walk the whole range from either
            // end. The no-movement break below usually ends the loop sooner.
            while (landed != wanted && attempts <= max + 1) {
                val direction = if (landed < wanted) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
                am.adjustStreamVolume(stream.androidStream, direction, 0)
                val next = currentLevel(stream)
                // Without this break, a stream that ignores adjusts would use up every attempt.
                if (next == landed) break // stopped moving
                landed = next
                attempts++
            }

            when {
                landed == wanted ->
                    OpResult.Ok

                // Within one step of the request: the output rounds to its own
                // volume steps.
                max > 0 && kotlin.math.abs(landed - wanted) <= 1 ->
                    OpResult.Info(
                        "${stream.label} volume set to about ${percent(landed, max)}% " +
                            "(a Bluetooth device rounds to its own volume steps)",
                    )

                else ->
                    OpResult.Failed(
                        "Asked for ${percent(wanted, max)}% on ${stream.label}; it settled at " +
                            "${percent(landed, max)}% and would not move further.",
                    )
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "denied setting ${stream.label} volume", e)
            // This catches a SecurityException from setStreamVolume or from any adjust in the
            // loop, so the stream may already have moved partway.
            OpResult.Unsupported(
                "The system refused the volume change for ${stream.label}.",
                howToEnable = "Setup \u2192 Do Not Disturb access",
            )
        }
    }

    /**
     * If [stream] has drifted from [level], push it back once.
     *
     * @return whether a re-assertion was attempted.
     */
    fun reassertIfDrifted(stream: VolumeStream, level: Int): Boolean {
        if (currentLevel(stream) == level) return false
        set(stream, level)
        // True only means set was called, not that the level landed. The OpResult from set is
        // dropped.
        return true
    }

    /**
     * Integer division truncates. For example, level 7 of max 15 gives 46, not 46.7.
     */
    private fun percent(level: Int, max: Int): Int =
        if (max <= 0) 0 else (level * 100) / max

    private companion object {
        const val TAG = "VolumeController"
    }
}

/** The Android `AudioManager.STREAM_*` constant for this stream. */
internal val VolumeStream.androidStream: Int
    get() = when (this) {
        // The when has no else branch, so a new VolumeStream value will not compile until it is
        // mapped here.
        VolumeStream.MUSIC -> AudioManager.STREAM_MUSIC
        VolumeStream.RING -> AudioManager.STREAM_RING
        VolumeStream.ALARM -> AudioManager.STREAM_ALARM
        VolumeStream.NOTIFICATION -> AudioManager.STREAM_NOTIFICATION
    }

/** Human-readable name for results and error messages. */
internal val VolumeStream.label: String
    get() = when (this) {
        // These labels are lowercase because they are spliced mid-sentence, as in "the ringer
        // stream".
        VolumeStream.MUSIC -> "media"
        VolumeStream.RING -> "ringer"
        VolumeStream.ALARM -> "alarm"
        VolumeStream.NOTIFICATION -> "notification"
    }

/** Streams whose silencing needs Do Not Disturb access. */
internal val VolumeStream.silencingNeedsPolicyAccess: Boolean
    get() = this == VolumeStream.RING || this == VolumeStream.NOTIFICATION
