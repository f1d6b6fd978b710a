@file:JvmName("MediaKeysKt")

package com.rallalin.agentbridge.control

import android.view.KeyEvent
import com.rallalin.agentbridge.core.MediaAction

/**
 * This `when` has no else branch, so a new MediaAction will not compile until it is mapped here.
 */
internal val MediaAction.keyCode: Int
    get() = when (this) {
        MediaAction.PLAY -> KeyEvent.KEYCODE_MEDIA_PLAY
        MediaAction.PAUSE -> KeyEvent.KEYCODE_MEDIA_PAUSE
        MediaAction.NEXT -> KeyEvent.KEYCODE_MEDIA_NEXT
        MediaAction.PREVIOUS -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
        MediaAction.STOP -> KeyEvent.KEYCODE_MEDIA_STOP
    }

/**
 * These labels appear in the user-facing Partial messages.
 */
internal val MediaAction.label: String
    get() = when (this) {
        MediaAction.PLAY -> "play"
        MediaAction.PAUSE -> "pause"
        MediaAction.NEXT -> "next"
        MediaAction.PREVIOUS -> "previous"
        MediaAction.STOP -> "stop"
    }
