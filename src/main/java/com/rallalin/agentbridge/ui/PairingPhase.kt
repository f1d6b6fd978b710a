/*
 * The states the pairing screen moves through, as a closed set so that any when over them must
 * handle idle, in-flight, paired and failed.
 */
package com.rallalin.agentbridge.ui

/** Where [PairingScreen] is: nothing yet, a scan or claim in flight, done, or failed. */
internal sealed interface Phase {
    data object Idle : Phase

    /** Something is in flight; [label] says what. */
    data class Working(val label: String) : Phase

    /** The server accepted the code and knows this phone as [deviceId]. */
    data class Paired(val serverLabel: String, val deviceId: String) : Phase

    /** A message the user can act on. */
    data class Failed(val message: String) : Phase
}
