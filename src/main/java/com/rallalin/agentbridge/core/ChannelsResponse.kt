package com.rallalin.agentbridge.core

import kotlinx.serialization.Serializable

/** List of tracked channels. */
@Serializable
data class ChannelsResponse(
    val channels: List<TrackedChannel> = emptyList(),
)
