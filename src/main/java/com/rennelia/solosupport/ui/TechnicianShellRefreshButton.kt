/*
 * Wraps the refresh icon in an icon button that calls onRefresh on each click and passes the
 * colours on to the icon.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TechnicianShellRefreshButton(onRefresh: () -> Unit, cc: CommandCenterColors) {
    IconButton(onClick = onRefresh) {
        TechnicianShellRefreshIcon(cc)
    }
}
