package com.rallalin.agentbridge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared list items, button labels and field labels for the guards screen. */
internal object ComposableSingletonsGuardsScreenKt {
    /**
     * Item lambdas take no parameters, so each list row they fill always shows the same
     * composable.
     */
    internal val `lambda$1898707007`: @Composable LazyItemScope.() -> Unit = {
        UpdateBanner()
    }

    internal val `lambda$-1303451140`: @Composable RowScope.() -> Unit = {
        Text("Choose apps")
    }

    internal val `lambda$656251564`: @Composable RowScope.() -> Unit = {
        Text("Lift the block")
    }

    internal val `lambda$-1330243325`: @Composable RowScope.() -> Unit = {
        Text("Start blocking")
    }

    internal val `lambda$1112388293`: @Composable RowScope.() -> Unit = {
        Text("Set")
    }

    internal val `lambda$1437247534`: @Composable RowScope.() -> Unit = {
        Text("Set & hold")
    }

    internal val `lambda$585970391`: @Composable RowScope.() -> Unit = {
        Text("Release the hold")
    }

    /**
     * No RowScope receiver, so this one fits a slot that expects a plain composable, such as a
     * field label.
     */
    internal val `lambda$-1354199145`: @Composable () -> Unit = {
        Text("What should it say?")
    }

    /**
     * RowScope lambdas serve as button content; changing their text changes only the label.
     */
    internal val `lambda$-1656595199`: @Composable RowScope.() -> Unit = {
        Text("Call me now")
    }

    internal val `lambda$-747963269`: @Composable LazyItemScope.() -> Unit = {
        AlarmGuardCard()
    }

    internal val `lambda$1183162365`: @Composable LazyItemScope.() -> Unit = {
        LastOutcome()
    }
}
