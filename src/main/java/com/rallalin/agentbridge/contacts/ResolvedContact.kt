package com.rallalin.agentbridge.contacts

/**
 * A recipient with a number to dial.
 *
 * [contactId] is the address-book contact the number belongs to, or null when
 * it is not saved (or READ_CONTACTS is not held to find out).
 */
data class ResolvedContact(val label: String, val number: String, val contactId: Long?)
