/*
 * Fills a column with one row per connectable device, or with a placeholder line when no devices
 * are online.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.rennelia.solosupport.data.Device

@Composable
internal fun ColumnScope.CommandScreenUnattendedPanel(
    connectable: List<Device>,
    cc: CommandCenterColors,
    onStartUnattended: (Device) -> Unit,
) {
    // For an empty list only this message shows, since the loop below then draws nothing.
    if (connectable.isEmpty()) {
        Text(
            text = "No unattended devices are online.",
            color = cc.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // The last argument is true only for the first row, at index 0.
    connectable.forEachIndexed { index, device ->
        DeviceRow(device, onStartUnattended, index == 0)
    }
}
