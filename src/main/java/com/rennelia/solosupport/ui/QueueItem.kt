/*
 * Renders the support-queue panel as a lazy-list item. It shows either an empty-state line or up
 * to six requests, each as a row with the requester's name, a status label and a priority pill.
 */
package com.rennelia.solosupport.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope

import com.rennelia.solosupport.data.SupportRequest

@Suppress("ktlint:standard:function-naming", "ktlint:standard:no-empty-first-line-in-method-block", "ktlint:standard:no-multi-spaces")
private class QueueItem(
    private val requests: List<SupportRequest>,
    private val cc: CommandCenterColors,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        CcPanel(title = "Support queue") {
            if (requests.isEmpty()) {
                Text("Nothing waiting for a technician.", color = cc.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            // Only the first six requests are shown, in list order, and index 0 is passed as
            // first.
            requests.take(6).forEachIndexed { index, request ->
                CcRow(
                    title = request.issueSummary.ifBlank { "Support request" },
                    subtitle = "${request.requesterName} · ${statusLabel(request.state)}",
                    first = index == 0,
                ) {
                    // The pill shows the priority with its first character uppercased, so "urgent"
                    // becomes "Urgent". The match against the set is case-sensitive, so a stored
                    // "High" stays Neutral.
                    CcPill(
                        request.priority.replaceFirstChar { it.uppercase() },
                        if (request.priority in setOf("high", "urgent", "critical")) {
                            CcTone.Brand
                        } else {
                            CcTone.Neutral
                        },
                        filled = false,
                    )
                }
            }
        }
    }
}
