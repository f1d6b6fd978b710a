/*
 * Serializable enum of four stream values, which kotlinx.serialization encodes by constant name,
 * since none carries a SerialName.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.Serializable

@Serializable
enum class VolumeStream { MUSIC, RING, ALARM, NOTIFICATION }
