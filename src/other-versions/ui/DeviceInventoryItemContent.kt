/*
 * Draws one device row of an inventory list: a text column with the name, a subtitle and optional
 * tags, then action buttons picked by the current tab and the user's rights. Click handlers are
 * remembered objects keyed on their inputs, so each is rebuilt only when its callback, device,
 * session or removal state changes. While busy is true, every shown button is disabled.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.rennelia.solosupport.data.CustomerOrg
import com.rennelia.solosupport.data.Device
import com.rennelia.solosupport.data.Session

@Composable
private fun ColumnScope.DeviceInventoryItemContent(
    onStartUnattended: (Device) -> Unit,
    device: Device,
    busy: Boolean,
    state: TechnicianUiState,
    session: Session?,
    onOpenSession: (String) -> Unit,
    canRemove: Boolean,
    removal: MutableState<Device?>,
    customers: List<CustomerOrg>,
    tab: MutableState<DeviceInventoryTab>
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text column the width left over after the buttons, so long text is
        // cut with an ellipsis instead of pushing the buttons off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = device.displayName,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // With no customer whose id matches, customerName is null and orEmpty turns it into a
            // blank part.
            val customerName = customers.firstOrNull { it.id == device.customerOrgId }?.name
            // Blank parts are dropped before joining: platform "Windows", status "" and customer
            // "X" give "Windows · X".
            val subtitle = listOf(
                device.platform,
                device.status,
                customerName.orEmpty()
            ).filter { it.isNotBlank() }.joinToString(" · ")
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.tertiary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
            // With no tags the third line is left out entirely.
            if (device.tags.isNotEmpty()) {
                Text(
                    text = device.tags.joinToString(" · "),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // On the Managed tab the unattended-start button is always shown, but disabled when the
        // user may not start it; other tabs show the open-session button only when a session
        // exists and the user can control the device.
        if (tab.value == DeviceInventoryTab.Managed) {
            IconButton(
                onClick = remember(onStartUnattended, device) { StartUnattendedClick(onStartUnattended, device) },
                enabled = busy.not() && canStartUnattended(device, state.user)
            ) {
                UnattendedIcon(device)
            }
        } else if (session != null && canControl(device, state.user)) {
            IconButton(
                onClick = remember(onOpenSession, session) { OpenSessionClick(onOpenSession, session) },
                enabled = busy.not()
            ) {
                OpenSessionIcon(device)
            }
        }
        // The remove button does not depend on the tab, so a row can show two buttons.
        if (canRemove) {
            IconButton(
                onClick = remember(removal, device) { RemoveClick(device, removal) },
                enabled = busy.not()
            ) {
                RemoveIcon(state, device)
            }
        }
    }
}
