@file:JvmName("StaleUrlRecoveryKt")

package com.rallalin.agentbridge.media

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import com.rallalin.agentbridge.core.ErrorCode

/** A sentence explaining the failure to the user. */
fun PlaybackException.asUserFacingReason(): String = when {
    // Statuses that mean the link has expired.
    (cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        .let { it == 403 || it == 401 || it == 410 } ->
        "The stream link stopped working mid-track and re-fetching it did not help (HTTP ${cause.let { (it as HttpDataSource.InvalidResponseCodeException).responseCode }}). " +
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
