package com.rallalin.agentbridge.bridge

/**
 * Where the link to the agent's server stands, as [BridgeClient.connection] reports it.
 */
sealed interface ConnectionState {
    /** The socket is open and the hello has been sent. */
    data object Connected : ConnectionState

    /** Opening the socket; [attempt] counts from 1 since the last good connection. */
    data class Connecting(val attempt: Int) : ConnectionState

    /** The last try failed for [reason]; the next one starts in [retryInMs]. */
    data class Waiting(val reason: String, val retryInMs: Long) : ConnectionState

    /** The server rejected this phone's credential; nothing is retried until it changes. */
    data class Refused(val reason: String) : ConnectionState

    /** No server address or no device token is stored. */
    data object Unconfigured : ConnectionState

    /** The client has not been started. */
    data object Idle : ConnectionState
}
