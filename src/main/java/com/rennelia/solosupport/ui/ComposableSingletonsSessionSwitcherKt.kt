package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object ComposableSingletonsSessionSwitcherKt {
    /**
     * Held as a val so the same lambda instance is reused on every recomposition instead of being
     * rebuilt; this one renders the "Close" label inside a button row.
     */
    internal val lambda1: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val lambda2: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }
}
