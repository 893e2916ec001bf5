/*
 * Draws a computer icon at a fixed 18 dp size, tinted with the secondary text colour.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun DeviceRowIcon(cc: CommandCenterColors) {
    Icon(
        imageVector = Icons.Filled.Computer,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = cc.textSecondary,
    )
}
