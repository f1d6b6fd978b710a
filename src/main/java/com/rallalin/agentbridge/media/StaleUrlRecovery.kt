package com.rallalin.agentbridge.media

import android.os.SystemClock
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.rallalin.agentbridge.core.ErrorCode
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

/** A sentence explaining the failure to the user. */
fun PlaybackException.asUserFacingReason(): String = when {
    // Statuses that mean the link has expired.
    (cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        .let { it == 403 || it == 401 || it == 410 } ->
        "The stream link stopped working mid-track and re-fetching it did not help (HTTP ${(cause as HttpDataSource.InvalidResponseCodeException).responseCode}). " +
            "Ask for the song again — it needs resolving from scratch."
    (cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode == 404 ->
        "The phone asked the agent for this stream and got nothing back (HTTP 404). The server no longer has it, " +
            "so asking again is the only fix."
    (cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode?.let { it >= 500 } == true ->
        "The agent's own server answered HTTP ${(cause as HttpDataSource.InvalidResponseCodeException).responseCode} when the " +
            "phone asked for the audio, so playback stopped. This is a server-side problem, not a problem with the song."
    // The first matching branch wins. The HTTP-status checks above run before these error-code
    // checks, so a bad-status error with a response code gets its status sentence.
    errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
        errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
        "Playback stopped because the phone could not stay connected to the agent. It will not resume on its own — " +
            "ask again once the network is back."
    // Keep this aligned with asErrorCode, which maps these codes to NOT_SUPPORTED_ON_DEVICE.
    errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
        errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ->
        "This phone's decoder refused the stream (${errorCodeName}), so nothing played. " +
        "Audio instead of video usually works where this does not."
    // Keep this aligned with asErrorCode, which maps these codes to NOT_SUPPORTED_ON_DEVICE.
    errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
        errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ->
        "The stream arrived but this phone cannot read that container, so nothing played. " +
        "A different format of the same video would work."
    else -> "Playback stopped: $errorCodeName. Nothing is playing now."
}

/**
 * Containers and decoders this phone cannot handle map to NOT_SUPPORTED_ON_DEVICE; every other failure is treated
 * as a stream that could not be resolved.
 */
fun PlaybackException.asErrorCode(): ErrorCode = when (errorCode) {
    // These four codes match the decoder and container branches of asUserFacingReason, so the
    // error code and the sentence agree. HTTP statuses and network failures fall to
    // STREAM_NOT_RESOLVED.
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
    PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FAILED -> ErrorCode.NOT_SUPPORTED_ON_DEVICE
    else -> ErrorCode.STREAM_NOT_RESOLVED
}
