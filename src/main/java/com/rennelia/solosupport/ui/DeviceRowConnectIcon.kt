/*
 * Draws a play-arrow icon in the brand colour, with a content description that names the device so
 * screen readers announce which device it connects to.
 */
package com.rennelia.solosupport.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.rennelia.solosupport.data.Device

@Composable
internal fun DeviceRowConnectIcon(device: Device, cc: CommandCenterColors) {
    Icon(
        imageVector = Icons.Filled.PlayArrow,
        contentDescription = "Connect to ${device.displayName}",
        tint = cc.brand,
    )
}
