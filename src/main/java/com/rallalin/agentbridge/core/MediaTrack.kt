package com.rallalin.agentbridge.core

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import kotlinx.serialization.Serializable

/**
 * One playable item of a play_media command: the agent has already resolved the stream links, so
 * the phone only fetches [audioUrl] or [videoUrl].
 */
@Serializable
data class MediaTrack(
    val videoId: String,
    val title: String,
    val uploader: String = "",
    val durationSeconds: Int? = null,
    val thumbnailUrl: String? = null,
    val audioUrl: String? = null,
    val videoUrl: String? = null,
) {
    /**
     * Why this track cannot be played, as a sentence for the user, or null when it has an
     * http(s) stream link the player can fetch.
     */
    fun refusalReason(): String? {
        if (isFetchable(audioUrl) || isFetchable(videoUrl)) return null
        val name = title.ifBlank { videoId }
        return "“$name” arrived without a usable stream link (it needs an http or https audio or " +
            "video URL), so nothing was played. Ask for it again so the agent resolves it afresh."
    }

    /**
     * A progressive source over the link that suits [mode]: video prefers [videoUrl], audio
     * prefers [audioUrl], and each falls back to the other.
     */
    fun toMediaSource(mode: MediaMode, httpDataSourceFactory: DataSource.Factory): MediaSource {
        val preferred = when (mode) {
            MediaMode.VIDEO -> listOf(videoUrl, audioUrl)
            MediaMode.AUDIO -> listOf(audioUrl, videoUrl)
        }
        // refusalReason() is checked before any source is built, so a missing link here is a
        // caller's mistake.
        val url = requireNotNull(preferred.firstOrNull(::isFetchable)) {
            "track $videoId has no http(s) stream link"
        }
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(uploader)
            .setArtworkUri(thumbnailUrl?.takeIf { it.isNotBlank() }?.let(Uri::parse))
            .build()
        val item = MediaItem.Builder()
            .setMediaId(videoId)
            .setUri(url)
            .setMediaMetadata(metadata)
            .build()
        return ProgressiveMediaSource.Factory(httpDataSourceFactory).createMediaSource(item)
    }

    private fun isFetchable(url: String?): Boolean =
        url != null && (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true))
}
