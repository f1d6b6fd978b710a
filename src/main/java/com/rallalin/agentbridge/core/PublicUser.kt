/*
 * A serializable user record of id, email and an optional name.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.Serializable

@Serializable
data class PublicUser(val id: String, val email: String, val name: String = "")
