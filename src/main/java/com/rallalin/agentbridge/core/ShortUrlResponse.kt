/*
 * Serializable payload holding a URL; the audio flag and title take their defaults when absent.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.Serializable

@Serializable
data class ShortUrlResponse(
    val url: String,
    val includesAudio: Boolean = false,
    val title: String = "",
)
