package com.rallalin.agentbridge.core

/**
 * Outcome of a command handler.
 *
 * - [Ok]: the op completed fully.
 * - [Partial]: the op completed for the supported subset; [missing] names what
 *   didn't apply. Optional [howToEnable] explains the unblocking step.
 * - [Unsupported]: the op can't run on this device at all. Defaults to
 *   [ErrorCode.NOT_SUPPORTED_ON_DEVICE] and optionally carries [howToEnable].
 * - [Info]: an informational result.
 * - [Failed]: a failure without a more specific shape.
 */
sealed interface OpResult {
    /** Typed error code for this result, if any. */
    val errorCode: ErrorCode?
        get() = null

    /** The op succeeded end-to-end. */
    data object Ok : OpResult

    /**
     * The op succeeded for the supported subset only. [applied] names what was
     * actually applied; [missing] names what wasn't.
     */
    data class Partial(
        val applied: String,
        val missing: String,
        val howToEnable: String? = null,
        override val errorCode: ErrorCode? = null,
    ) : OpResult

    /**
     * The op can't run on this device at all, e.g. because a required
     * capability is missing.
     */
    data class Unsupported(
        val reason: String,
        val howToEnable: String? = null,
        override val errorCode: ErrorCode? = ErrorCode.NOT_SUPPORTED_ON_DEVICE,
    ) : OpResult

    /** Informational result. */
    data class Info(val detail: String) : OpResult

    /** Convenience terminal failure for op handlers that errored without a typed shape. */
    data class Failed(val reason: String, override val errorCode: ErrorCode? = ErrorCode.INTERNAL) : OpResult
}
