/*
 * Holds a token string together with a PublicUser as one serializable value.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(val token: String, val user: PublicUser)
