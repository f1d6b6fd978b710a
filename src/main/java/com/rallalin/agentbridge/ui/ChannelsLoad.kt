/*
 * Passes a ChannelFeed and three Compose states (loading flag, error text, channel list) straight
 * through to load.
 */
package com.rallalin.agentbridge.ui

import androidx.compose.runtime.MutableState
import com.rallalin.agentbridge.channels.ChannelFeed
import com.rallalin.agentbridge.core.TrackedChannel

/**
 * Adds no logic; the arguments reach load in the same order.
 */
private suspend fun loadChannels(
    feed: ChannelFeed, loading: MutableState<Boolean>, error: MutableState<String?>,
    channels: MutableState<List<TrackedChannel>>,
) = load(feed, loading, error, channels)
