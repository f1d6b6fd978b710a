package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Release the volume lock.
 */
@SerialName("release_volume_lock")
@Serializable
data class ReleaseVolumeLock(override val id: String = newCommandId()) : Command
