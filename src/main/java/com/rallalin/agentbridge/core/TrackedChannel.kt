package com.rallalin.agentbridge.core

import kotlinx.serialization.Serializable

/**
 * A channel the user tracks, with the uploads found on its last check.
 */
@Serializable
data class TrackedChannel(
    val id: String,
    val userId: String = "",
    val input: String = "",
    val channelId: String = "",
    val title: String = "",
    /** Optional case-insensitive substring a new upload's title must contain to be suggested. Empty = any. */
    val filter: String = "",
    val videos: List<ChannelUpload> = emptyList(),
    val shorts: List<ChannelUpload> = emptyList(),
    val lastCheckedAtMs: Long? = null,
    val lastError: String? = null,
) {
    /**
     * A whitespace-only title also falls back to the raw input.
     */
    val label: String get() = title.ifBlank { input }

    /**
     * The first non-live upload in [videos] whose title contains [filter] (case-insensitive),
     * preferring one posted today (local time); otherwise the first such match at all.
     * Null when nothing matches.
     */
    fun suggestedVideo(): ChannelUpload? {
        // Local midnight in the default time zone; an upload exactly at midnight counts as today.
        val startOfToday = java.util.Calendar.getInstance().run {
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
            timeInMillis
        }
        // Trimming makes a whitespace-only filter match every title.
        val needle = filter.trim().lowercase()
        val candidates = videos.filter { !it.isLive && (needle.isEmpty() || it.title.lowercase().contains(needle)) }
        // Uploads without a timestamp never count as today; among today's matches, list order
        // decides, not upload time.
        return candidates.firstOrNull { it.uploadedAtEpochMs != null && it.uploadedAtEpochMs >= startOfToday }
            ?: candidates.firstOrNull()
    }
}
