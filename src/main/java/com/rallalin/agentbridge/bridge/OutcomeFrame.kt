/*
 * Wraps a CommandOutcome for serialization, alongside a t field whose default is "outcome".
 */
package com.rallalin.agentbridge.bridge

import com.rallalin.agentbridge.core.CommandOutcome
import kotlinx.serialization.Serializable

@Serializable
internal data class OutcomeFrame(val outcome: CommandOutcome, val t: String = "outcome")
