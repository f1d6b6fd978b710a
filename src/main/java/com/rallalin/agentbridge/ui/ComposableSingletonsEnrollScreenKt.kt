package com.rallalin.agentbridge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared button labels for the enroll screen. */
internal object ComposableSingletonsEnrollScreenKt {
    /**
     * Each label is its own value with no captured state, so a single instance is reused on every
     * recomposition.
     */
    internal val `lambda$1407994035`: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    /**
     * Same text as the next value but kept apart, so rewording one button leaves the other
     * unchanged.
     */
    internal val `lambda$-249012206`: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }

    internal val `lambda$-1906018447`: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }

    internal val `lambda$1878162547`: @Composable RowScope.() -> Unit = {
        Text("Use a pairing code instead")
    }

    internal val `lambda$-910250511`: @Composable RowScope.() -> Unit = {
        Text("Use a pairing code instead")
    }
}
