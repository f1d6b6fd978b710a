/*
 * Holds the enroll screen's button text as stored composable lambdas, each emitting one Text with
 * a fixed English string, shaped to fit a Material Button's RowScope content slot.
 */
package com.rallalin.agentbridge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared button labels for the enroll screen. */
internal object ComposableSingletonsEnrollScreenKt {
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }

    /**
     * Renders the same text as tryAgainLabel, but as its own instance, so either can be changed
     * without touching the other.
     */
    internal val secondTryAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }

    internal val usePairingCodeLabel: @Composable RowScope.() -> Unit = {
        Text("Use a pairing code instead")
    }

    internal val secondUsePairingCodeLabel: @Composable RowScope.() -> Unit = {
        Text("Use a pairing code instead")
    }
}
