/*
 * Holds two ready-made button content lambdas, "Close" and "Refresh", typed as RowScope extensions
 * so they fit a button's content parameter directly.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SessionSwitcherButtonLabels {
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }
}
