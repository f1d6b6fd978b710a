package com.rallalin.agentbridge.pairing

/** What spending a pairing code came to. */
sealed interface ClaimOutcome {
    /** The server issued this phone a credential for the socket at [socketUrl]. */
    data class Paired(
        val socketUrl: String,
        val token: String,
        val serverLabel: String,
        val deviceId: String,
    ) : ClaimOutcome

    /** The server answered and said no; [message] is its words for the user. */
    data class Refused(val message: String) : ClaimOutcome

    /** No usable answer came back; [message] names the address that was tried. */
    data class Unreachable(val message: String) : ClaimOutcome
}
