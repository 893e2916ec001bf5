/*
 * Draws the refresh icon in the secondary text colour, labelled "Refresh" for accessibility
 * services because the button shows no visible text.
 */
package com.rennelia.solosupport.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun TechnicianShellRefreshIcon(cc: CommandCenterColors) {
    Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = "Refresh",
        tint = cc.textSecondary,
    )
}
