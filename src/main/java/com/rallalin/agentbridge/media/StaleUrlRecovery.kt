package com.rallalin.agentbridge.media

import android.os.SystemClock
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One automatic retry for a resolved URL that has died mid-stream.
 *
 * @param onGaveUp called with the player's own error whenever this class does not retry it. Reporting the final
 *   failure is the caller's job.
 */
class StaleUrlRecovery(
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    private val onGaveUp: (PlaybackException) -> Unit,
) : Player.Listener {

    // One retry per track, re-armed by a clean READY or a new track.
    private var armed = true
    /**
     * At most one delayed re-prepare is outstanding at a time.
     */
    private var pending: Job? = null

    // elapsedRealtime of the last retry this class scheduled.
    private var lastRetryAtMs: Long? = null

    override fun onPlayerError(error: PlaybackException) {
        // No second retry within MIN_GAP_MS of the last one.
        val tooSoonToTryAgain = lastRetryAtMs?.let { SystemClock.elapsedRealtime() - it < MIN_GAP_MS } ?: false

        // armed stays false until READY or a new track, so a track that never reaches READY gets
        // exactly one retry.
        if (armed && !tooSoonToTryAgain && error.worthOneMoreTry()) {
            armed = false
            lastRetryAtMs = SystemClock.elapsedRealtime()
            // Re-prepare after BACKOFF_MS, replacing any retry still pending.
            pending?.cancel()
            pending = scope.launch {
                delay(BACKOFF_MS)
                Log.i(TAG, "re-preparing after ${error.errorCodeName} to follow a fresh redirect")
                // prepare() from the error state makes the player try the current item again.
                player.prepare()
            }
            return
        }

        Log.w(TAG, "giving up on ${error.errorCodeName}", error)
        // Every error not retried lands here, including retryable ones that are too soon or come
        // after the retry was spent.
        onGaveUp(error)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // A clean READY means the recovery worked: give the next failure its own retry.
        if (playbackState == Player.STATE_READY) armed = true
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // A new track with a new URL deserves its own retry.
        reset()
    }

    fun reset() {
        armed = true
        lastRetryAtMs = null
        // This cancels a retry scheduled for the previous track, so it cannot re-prepare the new
        // one.
        pending?.cancel()
        pending = null
    }

    private fun PlaybackException.worthOneMoreTry(): Boolean = when (errorCode) {
        // Connection failures are retried as they are.
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> true
        // A bad HTTP status is only worth another ask when it says the link has expired.
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> {
            val status = (cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
            // A missing or non-HTTP cause yields null, which is not in EXPIRED, so there is no
            // retry.
            status in EXPIRED
        }
        else -> false
    }

    private companion object {
        const val TAG = "StaleUrlRecovery"

        // Delay before re-preparing.
        const val BACKOFF_MS = 2_000L

        // Minimum time between two retries.
        const val MIN_GAP_MS = 10_000L

        // HTTP statuses that mean the link has expired.
        val EXPIRED = setOf(401, 403, 410)
    }
}
