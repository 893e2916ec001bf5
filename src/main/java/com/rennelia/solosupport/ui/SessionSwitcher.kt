/*
 * Builds and renders a session-switcher dialog from the technician UI state. The state helpers
 * return new copies: openRemoteSession adds or updates an entry in openRemoteSessions,
 * removeRemoteSession and withSnapshot prune it, and both openRemoteSession and
 * removeRemoteSession can change the selected remoteSessionId. sessionSwitcherSessions merges
 * dashboard snapshot sessions with locally opened sessions that the snapshot does not list yet.
 * sessionSwitcherDevices uses that merged list to find devices with no session.
 * SessionSwitcherDialog shows either the session list or the device list and reports the user's
 * choices through its callbacks.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rennelia.solosupport.data.DashboardSnapshot
import com.rennelia.solosupport.data.Device
import com.rennelia.solosupport.data.Session

/**
 * Adds or updates the open entry for sessionId and returns a new state. A null deviceId or
 * joinMode keeps the entry's existing value.
 */
fun TechnicianUiState.openRemoteSession(
    sessionId: String,
    deviceId: String?,
    joinMode: String?,
    reconnect: Boolean = false,
    select: Boolean = true,
): TechnicianUiState {
    val current = openRemoteSessions.firstOrNull { it.id == sessionId }
    val resolvedDeviceId = deviceId ?: current?.deviceId
    val resolvedJoinMode = joinMode ?: current?.joinMode
    // The generation goes up only on reconnect. For example, an entry at generation 2 with
    // reconnect = true becomes 3, and a session not yet open starts at 0, or at 1 if reconnect is
    // set.
    val generation = (current?.generation ?: 0) + if (reconnect) 1 else 0
    val updatedSession = OpenRemoteSession(
        id = sessionId,
        deviceId = resolvedDeviceId,
        joinMode = resolvedJoinMode,
        generation = generation,
    )
    // With select = false, the new session is recorded but the currently selected session stays
    // selected.
    return copy(
        remoteSessionId = if (select) sessionId else remoteSessionId,
        openRemoteSessions = if (current == null) {
            // A new session is appended, so list order follows the order in which sessions were
            // opened.
            openRemoteSessions + updatedSession
        } else {
            // An existing entry is replaced in place, so its position in the list is kept.
            openRemoteSessions.map { if (it.id == sessionId) updatedSession else it }
        },
    )
}

/**
 * Removes sessionId and, in the same pass, every open session that the current snapshot marks
 * canOpenRemote == false. An entry with no snapshot, or with no matching snapshot session, is
 * kept.
 */
fun TechnicianUiState.removeRemoteSession(sessionId: String): TechnicianUiState {
    val remaining = openRemoteSessions
        .filterNot { openSession ->
            openSession.id == sessionId ||
                snapshot?.sessions
                    ?.firstOrNull { it.id == openSession.id }
                    ?.canOpenRemote == false
        }
    // If the removed session was selected, selection moves to the last remaining entry, or to null
    // when none remain.
    return copy(
        openRemoteSessions = remaining,
        remoteSessionId = if (remoteSessionId == sessionId) {
            remaining.lastOrNull()?.id
        } else {
            remoteSessionId
        },
    )
}

/**
 * The selection itself is never changed here, so remoteSessionId always stays in the pruned list
 * if it was there before.
 */
fun TechnicianUiState.withSnapshot(nextSnapshot: DashboardSnapshot): TechnicianUiState {
    // Keep the selected session; drop others the new snapshot marks as not remotely openable.
    val pruned = openRemoteSessions.filter { open ->
        open.id == remoteSessionId ||
            nextSnapshot.sessions.firstOrNull { it.id == open.id }?.canOpenRemote != false
    }
    return copy(
        snapshot = nextSnapshot,
        openRemoteSessions = pruned,
    )
}

/**
 * Returns the sessions to show in the switcher, with the current session first.
 */
fun sessionSwitcherSessions(
    snapshot: DashboardSnapshot?,
    openSessions: List<OpenRemoteSession>,
    currentSessionId: String?,
): List<Session> {
    val snapshotSessions = snapshot?.sessions ?: emptyList()
    // Open sessions that the snapshot does not list are shown as "connecting" placeholders, with
    // null device and join mode turned into empty strings.
    val connectingSessions = openSessions
        .filter { open -> snapshotSessions.none { it.id == open.id } }
        .map { open ->
            Session(
                id = open.id,
                deviceId = open.deviceId.orEmpty(),
                status = "connecting",
                joinMode = open.joinMode.orEmpty(),
            )
        }
    // distinctBy keeps the first occurrence, so a snapshot session wins over a placeholder with
    // the same id. compareBy sorts false before true, which puts the current session first. The
    // sort is stable, so the other sessions keep snapshot-then-placeholder order.
    return (snapshotSessions + connectingSessions)
        .filter { it.canOpenRemote || it.id == currentSessionId }
        .distinctBy { it.id }
        .sortedWith(compareBy({ it.id != currentSessionId }))
}

/**
 * Lists snapshot devices that the user may connect to unattended and that have no shown or open
 * session yet.
 */
fun TechnicianUiState.sessionSwitcherDevices(): List<Device> {
    val user = this.user ?: return emptyList()
    // Users who are not technicians, or whose role is outside these three, get no devices.
    if (!user.isTechnician || user.role !in setOf("owner", "admin", "technician")) return emptyList()
    val sessionDeviceIds = sessionSwitcherSessions(
        snapshot = snapshot,
        openSessions = openRemoteSessions,
        currentSessionId = remoteSessionId,
    ).map { it.deviceId }.toSet()
    // Open sessions are added separately because the switcher list can filter some of them out,
    // and their devices must still count as busy.
    val openDeviceIds = openRemoteSessions.mapNotNull { it.deviceId }.toSet()
    val activeDeviceIds = sessionDeviceIds + openDeviceIds
    // With no snapshot, the result is an empty list.
    return snapshot?.devices
        ?.filter { device -> device.canStartUnattended(user) && device.id !in activeDeviceIds }
        ?: emptyList()
}

@Composable
fun SessionSwitcherDialog(
    state: TechnicianUiState,
    currentTitle: String,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onSelect: (String) -> Unit,
    onConnectDevice: (String) -> Unit,
) {
    // Both lists are recomputed from state on every recomposition, so a new snapshot updates the
    // dialog directly.
    val sessions = sessionSwitcherSessions(
        snapshot = state.snapshot,
        openSessions = state.openRemoteSessions,
        currentSessionId = state.remoteSessionId,
    )
    val devices = state.sessionSwitcherDevices()
    // A local toggle between the session list and the device list. It is remembered only while the
    // dialog stays in composition.
    var selectingDevice by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        dismissButton = {
            TextButton(
                onClick = onRefresh,
                enabled = !state.refreshingSessionSwitcher,
            ) { Text("Refresh") }
        },
        title = { Text(if (selectingDevice) "Connect another device" else "Switch session") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    if (selectingDevice) {
                        "Start another connection. Your open sessions stay connected."
                    } else {
                        "Choose a session. Your other open sessions stay connected."
                    }
                )
                TextButton(onClick = { selectingDevice = !selectingDevice }) {
                    Text(if (selectingDevice) "Show sessions" else "Another device")
                }
                if (state.refreshingSessionSwitcher) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Refreshing sessions…")
                    }
                }
                state.sessionError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Caps the list at 360dp and makes it scroll, so long lists do not stretch the
                // dialog.
                Column(
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (selectingDevice) {
                        devices.forEach { device ->
                            OutlinedButton(
                                onClick = { onConnectDevice(device.id) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                                enabled = !state.refreshingSessionSwitcher && !state.loading,
                            ) {
                                // A device with a null display name is labelled by its id.
                                Text(device.displayName ?: device.id)
                            }
                        }
                        if (devices.isEmpty()) {
                            Text("No other devices with unattended access are available.", modifier = Modifier.padding(vertical = 12.dp))
                        }
                    } else {
                        sessions.forEach { session ->
                            val isCurrent = session.id == state.remoteSessionId
                            val device = state.snapshot?.devices?.firstOrNull { it.id == session.deviceId }
                            // Label fallback order: a non-blank device name, then currentTitle for
                            // the current session, otherwise the last 8 characters of the id. For
                            // example, the id "abc-12345678" gives "Session 12345678".
                            val label = device?.displayName
                                ?.takeIf { it.isNotBlank() }
                                ?: if (isCurrent) currentTitle else "Session ${session.id.takeLast(8)}"
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .selectable(
                                        selected = isCurrent,
                                        enabled = !isCurrent && !state.refreshingSessionSwitcher && !state.loading,
                                        role = Role.RadioButton,
                                        onClick = { onSelect(session.id) },
                                    )
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // onClick is null because the whole row handles selection through
                                // selectable.
                                RadioButton(
                                    selected = isCurrent,
                                    onClick = null,
                                    colors = RadioButtonDefaults.colors(selectedColor = Cc.colors.brand),
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(label, fontWeight = FontWeight.SemiBold)
                                    // Empty status or join-mode values, such as those of
                                    // placeholders, are dropped before joining, so no stray
                                    // separators appear.
                                    Text(
                                        listOf(session.status, session.joinMode, session.id.takeLast(8))
                                            .filter { it.isNotBlank() }
                                            .joinToString(" · "),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    if (isCurrent) Text("Current session", color = Cc.colors.brand)
                                }
                            }
                        }
                        // True when the list is empty or holds only the current session.
                        if (sessions.none { it.id != state.remoteSessionId }) {
                            Text("No other active sessions.", modifier = Modifier.padding(vertical = 12.dp))
                        }
                    }
                }
            }
        },
    )
}
