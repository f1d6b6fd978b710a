package com.rallalin.agentbridge.contacts

/**
 * What turning a [com.rallalin.agentbridge.core.Recipient] into somebody to reach came to.
 */
sealed interface ContactLookup {
    /** Exactly one contact, or a number given outright. */
    data class Found(val contact: ResolvedContact) : ContactLookup

    /** No contact's name matches [query]. */
    data class NotFound(val query: String) : ContactLookup

    /** More than one contact matches [query]; [choices] are "Name — number" lines to pick from. */
    data class Ambiguous(val query: String, val choices: List<String>) : ContactLookup

    /** Only a name was given, and READ_CONTACTS is not held to look it up. */
    data object NeedsPermission : ContactLookup

    /** Neither a name nor a number was given. */
    data object Nobody : ContactLookup
}
