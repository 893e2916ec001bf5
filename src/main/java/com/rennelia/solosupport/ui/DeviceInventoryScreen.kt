/*
 * Renders a technician's device inventory. Tab chips split devices by mode, a search field narrows
 * the list, and each device is drawn by DeviceRow with its start, open-session or remove actions.
 * The tab, query and pending removal live in local state keyed on the signed-in identity. Every
 * action goes out through a callback. Removal first passes through a confirmation dialog, and
 * state.removingDeviceId disables all actions while any removal is under way.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.rennelia.solosupport.data.AuthContext
import com.rennelia.solosupport.data.Device
import com.rennelia.solosupport.data.Session

@Composable
fun DeviceInventoryScreen(
    state: TechnicianUiState,
    onStartUnattended: (Device) -> Unit,
    onOpenSession: (String) -> Unit,
    onRemove: (Device) -> Unit
) {
    val user = state.user
    // Keying remember on tenantId and subjectId throws away the tab, query and pending removal
    // whenever the identity changes, so a new user starts on Managed with an empty search; while
    // user stays null both keys are null and the state survives recomposition.
    val selectedTab = remember(user?.tenantId, user?.subjectId) { mutableStateOf(DeviceInventoryTab.Managed) }
    val query = remember(user?.tenantId, user?.subjectId) { mutableStateOf("") }
    val deviceToRemove = remember(user?.tenantId, user?.subjectId) { mutableStateOf<Device?>(null) }
    // A null snapshot gives empty lists, so the screen still renders, with zero counts and the
    // empty-state card.
    val devices = state.snapshot?.devices.orEmpty()
    val customerOrgs = state.snapshot?.customerOrgs.orEmpty()
    // Recomputed on each recomposition from the current tab, query and organization list; the
    // filtering itself happens in inventoryDevices.
    val visibleDevices = inventoryDevices(devices, selectedTab.value, query.value, customerOrgs)
    // A null user or a null flag both give false, so management actions stay hidden until the flag
    // is true.
    val canManage = user?.canManageDevices == true
    // Any in-flight removal counts, not only one of the shown devices, so removing one device
    // disables the actions on every row and in the dialog.
    val removing = state.removingDeviceId != null
    val colors = Cc.colors

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp)
            .padding(top = 12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // One chip per enum entry, in declaration order.
            DeviceInventoryTab.entries.forEach { tab ->
                val selected = selectedTab.value == tab
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .height(36.dp)
                        .background(
                            if (selected) colors.brandDim else colors.surface,
                            CircleShape
                        )
                        .border(
                            1.dp,
                            if (selected) colors.brand.copy(alpha = 0.4f) else colors.border,
                            CircleShape
                        )
                        .clickable(role = Role.Tab) {
                            // Switching tabs, or tapping the selected one, clears the search so a
                            // query from one tab cannot hide results on another.
                            selectedTab.value = tab
                            query.value = ""
                        }
                        .padding(horizontal = 14.dp)
                ) {
                    // The count covers all devices with the tab's mode and ignores the query, so
                    // it stays stable while searching: five managed devices and a query matching
                    // two still show the managed label with 5.
                    Text(
                        text = "${tab.label} ${devices.count { it.mode == tab.mode }}",
                        color = if (selected) colors.brand else colors.textSecondary,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }

        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            placeholder = { Text("Search devices") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.fillMaxWidth()
        )

        // The explanatory line appears only on the Quick Support tab.
        if (selectedTab.value == DeviceInventoryTab.QuickSupport) {
            Text(
                "Temporary computers from attended support sessions.",
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // weight(1f) gives the list the height left below the chips and search field, so only the
        // list scrolls; all rows sit in a single item and scroll as one block.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 12.dp)
        ) {
            item {
                if (visibleDevices.isEmpty()) {
                    Card(
                        colors = CardDefaults.cardColors(containerColor = colors.surface),
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.border(1.dp, colors.border, RoundedCornerShape(12.dp))
                    ) {
                        // A blank query, including spaces only, shows the tab's own empty title;
                        // any other query shows the no-match text.
                        Text(
                            if (query.value.isBlank()) selectedTab.value.emptyTitle else "No matching devices.",
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(16.dp)
                        )
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The customer label follows three cases: an empty org id gives "Customer:
                        // Unassigned", a known id gives "Customer: " plus the org name, and an id
                        // missing from customerOrgs gives plain "Customer". The session is the
                        // first one for this device that can open remote, or null when none
                        // exists.
                        visibleDevices.forEach { device ->
                            DeviceRow(
                                device = device,
                                tab = selectedTab.value,
                                customerLabel = device.customerOrgId.let { customerId ->
                                    if (customerId.isEmpty()) "Customer: Unassigned"
                                    else customerOrgs.firstOrNull { it.id == customerId }?.name
                                        ?.let { "Customer: $it" } ?: "Customer"
                                },
                                onStart = onStartUnattended,
                                removing = removing,
                                canRemove = canManage,
                                onRemove = { deviceToRemove.value = device },
                                // The row sees neither the user nor the snapshot, so the screen
                                // passes the user to check rights for and the session it may open.
                                user = user,
                                session = state.snapshot?.sessions.orEmpty()
                                    .firstOrNull { it.deviceId == device.id && it.canOpenRemote },
                                onOpenSession = onOpenSession
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog shows only while the pending device is still in the snapshot and the user can
    // manage devices; the pending value is not cleared by this filter, it is only hidden.
    // Confirming clears the pending device before calling onRemove so the dialog closes at once,
    // and the confirm button stays disabled while a removal is in flight. Cancel and dismiss only
    // clear the pending device.
    deviceToRemove.value
        ?.takeIf { canManage && devices.any { current -> current.id == it.id } }
        ?.let { device ->
        AlertDialog(
            onDismissRequest = { deviceToRemove.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        deviceToRemove.value = null
                        onRemove(device)
                    },
                    enabled = !removing
                ) {
                    Text("Remove")
                }
            },
            dismissButton = {
                TextButton(onClick = { deviceToRemove.value = null }) {
                    Text("Cancel")
                }
            },
            title = { Text("Remove ${device.displayName}?") },
            text = {
                val organizationName = state.snapshot?.tenant?.name ?: "this organization"
                Text(
                    "This ends open sessions and permanently deletes this device's session history and recording records from $organizationName. This does not uninstall software from the computer. A managed computer must be enrolled again to reconnect."
                )
            }
        )
    }
}

/**
 * One inventory row: the device, its customer label and the actions its tab allows. Like the
 * older inventory item, the Managed tab always shows the start action and disables it for a
 * device the user cannot start, while Quick Support computers offer the open-session action only
 * while a session exists and the user may control the device. While any removal is in flight every
 * action stays visible but disabled, so the row does not jump under the user's finger.
 */
@Composable
fun DeviceRow(
    device: Device,
    tab: DeviceInventoryTab,
    customerLabel: String,
    onStart: (Device) -> Unit,
    removing: Boolean,
    canRemove: Boolean,
    onRemove: () -> Unit,
    user: AuthContext?,
    session: Session?,
    onOpenSession: (String) -> Unit,
) {
    val colors = Cc.colors
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface, shape)
            .border(1.dp, colors.border, shape)
            .padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        // Blank parts are dropped before joining with a middle dot, so an empty platform leaves
        // just the customer label with no leading separator.
        CcRow(
            title = device.displayName,
            subtitle = listOf(device.platform, customerLabel).filter { it.isNotBlank() }.joinToString(" \u00b7 "),
            first = true,
            leading = {
                CcDeviceGlyph {
                    Icon(Icons.Filled.Computer, contentDescription = null, tint = colors.textSecondary)
                }
            },
        ) {
            // Label and tone are both derived from the same device status.
            CcPill(statusLabel(device.status), statusTone(device.status))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // The tab passed in, not the device's own mode, picks which primary action appears;
            // the permission checks receive the possibly null user.
            if (tab == DeviceInventoryTab.Managed) {
                TextButton(
                    onClick = { onStart(device) },
                    enabled = !removing && device.canStartUnattended(user),
                ) { Text("Start unattended") }
            } else if (session != null && device.canControl(user)) {
                // Only the session id is handed up, and the caller decides how to open it.
                TextButton(onClick = { onOpenSession(session.id) }, enabled = !removing) { Text("Open session") }
            }
            // Visibility depends only on canRemove from the caller; tapping merely asks the screen
            // to confirm through onRemove and deletes nothing itself.
            if (canRemove) {
                TextButton(
                    onClick = onRemove,
                    enabled = !removing,
                    colors = ButtonDefaults.textButtonColors(contentColor = colors.brand),
                ) { Text("Remove device") }
            }
        }
    }
}
