/*
 * Holds stored composable lambdas for the guards screen: the LazyItemScope ones render a whole
 * item inside a lazy list, and the RowScope ones give button text.
 */
package com.rallalin.agentbridge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared list items, button labels and field labels for the guards screen. */
internal object ComposableSingletonsGuardsScreenKt {
    internal val updateBannerItem: @Composable LazyItemScope.() -> Unit = {
        UpdateBanner()
    }

    internal val chooseAppsLabel: @Composable RowScope.() -> Unit = {
        Text("Choose apps")
    }

    internal val liftBlockLabel: @Composable RowScope.() -> Unit = {
        Text("Lift the block")
    }

    internal val startBlockingLabel: @Composable RowScope.() -> Unit = {
        Text("Start blocking")
    }

    internal val setLabel: @Composable RowScope.() -> Unit = {
        Text("Set")
    }

    internal val setAndHoldLabel: @Composable RowScope.() -> Unit = {
        Text("Set & hold")
    }

    internal val releaseHoldLabel: @Composable RowScope.() -> Unit = {
        Text("Release the hold")
    }

    /**
     * Has no RowScope receiver, unlike the button labels, so it fits a slot that takes a plain
     * composable, such as a text field's label parameter.
     */
    internal val whatShouldItSayLabel: @Composable () -> Unit = {
        Text("What should it say?")
    }

    internal val callMeNowLabel: @Composable RowScope.() -> Unit = {
        Text("Call me now")
    }

    /**
     * Calls AlarmGuardCard with no arguments, so the list item passes it no state of its own.
     */
    internal val alarmGuardCardItem: @Composable LazyItemScope.() -> Unit = {
        AlarmGuardCard()
    }

    internal val lastOutcomeItem: @Composable LazyItemScope.() -> Unit = {
        LastOutcome()
    }
}
