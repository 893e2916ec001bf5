/*
 * Lists sessions as rows in a column, pairs each with its device from the current UI state, and
 * shows a placeholder when there are none.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.rennelia.solosupport.data.Session

@Composable
internal fun ColumnScope.SessionsScreenPanelContent(
    sessions: List<Session>,
    cc: CommandCenterColors,
    state: TechnicianUiState,
    onOpenSession: (String) -> Unit,
) {
    if (sessions.isEmpty()) {
        Text(
            text = "No sessions yet.",
            color = cc.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    sessions.forEachIndexed { index, session ->
        val device = state.snapshot?.devices?.firstOrNull { it.id == session.deviceId }
        // The last argument is true only for the first session, at index 0.
        SessionRow(session, device, onOpenSession, index == 0)
    }
}
