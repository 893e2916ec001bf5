/*
 * Builds a button's content row: a refresh icon, a small gap, then the "Refresh workspace" label.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object RefreshWorkspaceButtonContent {
    @Composable
    fun invoke(buttonScope: RowScope) {
        // The icon's description is null because the Text beside it already names the action for
        // accessibility.
        Icon(Icons.Filled.Refresh, contentDescription = null)
        // An 8 dp spacer keeps the icon from touching the label.
        Spacer(Modifier.width(8.dp))
        Text("Refresh workspace")
    }
}
