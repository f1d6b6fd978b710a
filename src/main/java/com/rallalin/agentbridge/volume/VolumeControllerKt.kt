@file:JvmName("VolumeControllerKt")

package com.rallalin.agentbridge.volume

import android.media.AudioManager
import com.rallalin.agentbridge.core.VolumeStream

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
