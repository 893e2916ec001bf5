/*
 * Renders one card of a lazy device list for a given index into the held device list. Constructing
 * the class fixes the list, UI state, busy flag and callbacks, so each call needs only the item
 * scope and index. Below the device details the card can show up to three actions: start
 * unattended, open a matching session from the state snapshot, and mark the device for removal.
 * The first two go out through the supplied callbacks and are disabled while busy. Removal only
 * writes the device into the shared removal state, so whatever reads that state decides what
 * follows.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

import com.rennelia.solosupport.data.Device
import com.rennelia.solosupport.data.Session

internal class DeviceInventoryItem(
    private val items: List<Device>,
    private val state: TechnicianUiState,
    private val onStartUnattended: (Device) -> Unit,
    private val busy: Boolean,
    private val onOpenSession: (Session) -> Unit,
    private val canRemove: Boolean,
    private val removal: MutableState<Device?>,
    private val customers: List<Customer>,
    private val tab: MutableState<Pages>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, or the lookup throws IndexOutOfBoundsException.
        val device = items[index]
        // first session on this device that can be opened remotely, if any
        val sessionFromSnapshot: Session? =
            state.snapshot?.sessions.orEmpty().firstOrNull {
                it.deviceId == device.id && it.canOpenRemote
            }
        Card(
            colors =
                CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
        ) {
            Column(Modifier.fillMaxWidth()) {
                DeviceCard(device)
                // for any device that an unattended session can be started on
                if (ablesCaesium(device)) {
                    Row(Modifier.fillMaxWidth()) {
                        Button(
                            onClick = { onStartUnattended(device) },
                            enabled = !busy,
                            modifier = Modifier.weight(1f),
                            shape = RectangleShape,
                        ) { Text("Start unattended") }
                    }
                }
                // Because sessionFromSnapshot is a local val, the null check smart-casts it to a
                // non-null Session inside the onClick lambda.
                if (sessionFromSnapshot != null) {
                    Row(Modifier.fillMaxWidth()) {
                        Button(
                            onClick = { onOpenSession(sessionFromSnapshot) },
                            enabled = !busy,
                            modifier = Modifier.weight(1f),
                            shape = RectangleShape,
                        ) { Text("Control this session") }
                    }
                }

                // Offer removing a device only when removal is allowed
                if (canRemove) {
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp), Arrangement.Center) {
                        TextButton(
                            onClick = { removal.value = device },
                            colors =
                                ButtonDefaults.textButtonColors(
                                    contentColor = MaterialTheme.colorScheme.error,
                                ),
                        ) {
                            Text(text = "Remove device")
                            // The icon has no content description because the text beside it
                            // already labels the button.
                            Icon(
                                imageVector = Icons.Default.Delete,
                                contentDescription = null,
                                modifier = Modifier.padding(start = 8.dp).size(14.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
