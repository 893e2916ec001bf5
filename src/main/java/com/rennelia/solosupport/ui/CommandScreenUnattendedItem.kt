/*
 * Adds one lazy-list item that holds a panel titled "Ready to connect", which lists the
 * connectable devices and passes each row's start action on.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.rennelia.solosupport.data.Device

internal fun LazyListScope.CommandScreenUnattendedItem(
    connectable: List<Device>,
    cc: CommandCenterColors,
    onStartUnattended: (Device) -> Unit,
) {
    item {
        CcPanel(title = "Ready to connect") {
            CommandScreenUnattendedPanel(connectable, cc, onStartUnattended)
        }
    }
}
