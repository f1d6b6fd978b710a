/*
 * Serializable pair of the email and password used to log in.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.Serializable

@Serializable
data class LoginBody(
    val email: String,
    val password: String,
)
