package com.rallalin.agentbridge.control

import com.rallalin.agentbridge.core.ErrorCode
import com.rallalin.agentbridge.core.OpResult

/** The attempt itself went wrong. */
internal fun failed(code: ErrorCode, reason: String): OpResult = OpResult.Failed(reason, code)

/** This phone, or its current settings, cannot do it; [howToEnable] says how to change that. */
internal fun unsupported(code: ErrorCode, reason: String, howToEnable: String? = null): OpResult =
    OpResult.Unsupported(reason, howToEnable, code)
