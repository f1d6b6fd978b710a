package com.rallalin.agentbridge.core

import kotlinx.serialization.Serializable

/**
 * One video, short or live stream on a tracked channel. `kind` tells regular
 * uploads apart from shorts.
 */
@Serializable
data class ChannelUpload(
    val videoId: String,
    val title: String = "",
    /** Upload type, e.g. "video" or "short". */
    val kind: String = "video",
    /** Duration in seconds when known. */
    val durationSeconds: Int? = null,
    /** When the video was uploaded (epoch ms), or null when unknown. */
    val uploadedAtEpochMs: Long? = null,
    /** Thumbnail URL, or empty when there is none. */
    val thumbnailUrl: String = "",
    /** True when the upload is a live stream broadcast. */
    val isLive: Boolean = false,
) {
    /**
     * Exact, case-sensitive match on "short"; every other kind, including the default "video" and
     * unrecognised values, counts as a regular upload and gets a `/watch?v=` URL.
     */
    val isShort: Boolean get() = kind == "short"
    /** Canonical watch URL — `/shorts/` for shorts, `/watch?v=` otherwise. */
    val watchUrl: String
        get() = if (isShort) "https://www.youtube.com/shorts/$videoId"
                else "https://www.youtube.com/watch?v=$videoId"
}
