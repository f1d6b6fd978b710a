package com.rallalin.agentbridge.core

import kotlinx.serialization.Serializable

/**
 * Who a call or a text is for: a contact name to look up on the phone, a number, or both. With
 * neither there is nobody to reach.
 */
@Serializable
data class Recipient(
    val name: String? = null,
    val number: String? = null,
)
