/*
 * Serializable Command carrying a set of package names and a deadline in epoch milliseconds.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * block_apps names this type when it is encoded polymorphically; id falls back to newCommandId()
 * when not supplied.
 */
@Serializable @SerialName("block_apps")
data class BlockApps(
    val packages: Set<String>,
    val untilEpochMs: Long,
    override val id: String = newCommandId(),
) : Command
