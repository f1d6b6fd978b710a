package com.rallalin.agentbridge.control

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import com.rallalin.agentbridge.core.ErrorCode
import com.rallalin.agentbridge.core.MediaAction
import com.rallalin.agentbridge.core.OpResult
import kotlinx.coroutines.delay

/**
 * One-way transport commands, delivered to whatever holds the system media
 * session by dispatching media key events.
 */
class MediaKeys(private val context: Context) {

    /**
     * This is looked up on each access rather than cached.
     */
    private val audio: AudioManager?
        get() = context.getSystemService(AudioManager::class.java)

    fun available(): Boolean = audio != null

    /**
     * Sends [action] and reports whether playback actually moved in the
     * expected direction.
     *
     * `play`/`pause`/`stop` are read back from [AudioManager.isMusicActive].
     * For `next`/`previous` the only check is whether something was playing.
     */
    suspend fun dispatch(action: MediaAction): OpResult {
        val am = audio ?: return failed(ErrorCode.INTERNAL, "This device exposes no AudioManager.")
        // This is read before the key is sent, so the results below can be judged against the
        // state that existed before dispatch.
        val wasPlaying = am.isMusicActive

        val code = action.keyCode
        // A down event followed by an up event forms one complete key press.
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))

        return when (action) {
            MediaAction.PLAY ->
                if (confirm(am, active = true)) OpResult.Ok
                else OpResult.Partial(
                    applied = "the play key was delivered to the system",
                    missing = "nothing started playing within ${CONFIRM_MS} ms — if no app is holding a media session there is nothing for the key to reach, and opening the player once fixes that",
                )

            MediaAction.PAUSE, MediaAction.STOP ->
                when {
                    // Nothing was playing, so pausing has nothing to pause and
                    // "music is not playing" is exactly the state that was asked for.
                    !wasPlaying -> OpResult.Ok
                    confirm(am, active = false) -> OpResult.Ok
                    else -> OpResult.Partial(
                        applied = "the ${action.label} key was delivered to the system",
                        missing = "audio was still playing ${CONFIRM_MS} ms later, so whatever is playing does not answer media keys",
                    )
                }

            // Nothing is polled here. A track change gives no signal through `isMusicActive`.
            MediaAction.NEXT, MediaAction.PREVIOUS ->
                if (wasPlaying) OpResult.Ok
                else OpResult.Partial(
                    applied = "the ${action.label} key was delivered to the system",
                    missing = "nothing is playing, so no player will have acted on it",
                )
        }
    }

    /**
     * Polls [AudioManager.isMusicActive] every [POLL_MS] for up to
     * [CONFIRM_MS] until it matches [active].
     */
    private suspend fun confirm(am: AudioManager, active: Boolean): Boolean {
        var waited = 0L
        // At most 12 polls of 100 ms, so the wait is about 1.2 s in the worst case.
        while (am.isMusicActive != active && waited < CONFIRM_MS) {
            delay(POLL_MS)
            waited += POLL_MS
        }
        // This re-reads after the loop, so a change during the last delay still counts.
        return am.isMusicActive == active
    }

    private companion object {
        const val CONFIRM_MS = 1_200L
        const val POLL_MS = 100L
    }
}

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
