package com.rallalin.agentbridge.bridge

import kotlinx.serialization.Serializable

/** A question for the user, with optional answer choices. */
@Serializable
data class NeedsUser(
    val question: String,
    val options: List<String> = emptyList(),
)
