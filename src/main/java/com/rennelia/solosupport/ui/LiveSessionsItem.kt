/*
 * Renders the live-sessions panel as a lazy-list item. It shows an empty-state message when there
 * are no sessions; otherwise it shows up to five session rows, each paired with its device by id.
 * Opening a row hands the session's callback straight to onOpenSession.
 */
package com.rennelia.solosupport.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope

import com.rennelia.solosupport.data.Device
import com.rennelia.solosupport.data.Session

@Suppress("ktlint:standard:function-naming", "ktlint:standard:no-empty-first-line-in-method-block", "ktlint:standard:no-multi-spaces")
private class LiveSessionsItem(
    private val liveSessions: List<Session>,
    private val cc: CommandCenterColors,
    private val devices: List<Device>,
    private val onOpenSession: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // takeIf yields null for an empty list, so the panel gets the brand accent only while
        // sessions exist.
        CcPanel(title = "Live sessions", accent = cc.brand.takeIf { liveSessions.isNotEmpty() }) {
            if (liveSessions.isEmpty()) {
                Text(
                    "No live sessions. Start one from a device or the support queue.",
                    color = cc.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Only the first five sessions appear, in list order, and the first row is passed
            // selected = true. A session whose deviceId matches no device gets a null device. If
            // ids repeat, the first match wins.
            liveSessions.take(5).forEachIndexed { index, session ->
                val device = devices.firstOrNull { it.id == session.deviceId }
                SessionRow(
                    session = session,
                    device = device,
                    onOpen = onOpenSession,
                    selected = index == 0,
                )
            }
        }
    }
}
