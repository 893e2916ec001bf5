/*
 * Adds one lazy-list item with a panel titled "Sessions", passing the session list, colours, UI
 * state and open callback through to the panel content.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.rennelia.solosupport.data.Session

internal fun LazyListScope.SessionsScreenItem(
    sessions: List<Session>,
    cc: CommandCenterColors,
    state: TechnicianUiState,
    onOpenSession: (String) -> Unit,
) {
    item {
        CcPanel(title = "Sessions") {
            SessionsScreenPanelContent(sessions, cc, state, onOpenSession)
        }
    }
}
