/*
 * Draws one lazy-list row as a session card, pairing the session at the given index with its
 * device from the current snapshot. Taps on the card go to the open-session callback.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.rennelia.solosupport.data.Device
import com.rennelia.solosupport.data.Session

private class SessionItemContent(
    private val items: List<Session>,
    private val state: TechnicianUiState,
    private val onOpenSession: (String) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // An index outside the list throws.
            val session = items[index]
            // Takes the first device whose id equals the session's deviceId. It is null when there
            // is no snapshot, no device list or no match.
            val device: Device? = state.snapshot?.devices?.firstOrNull { it.id == session.deviceId }
            SessionCard(session, device, onOpenSession)
        }
    }
}
