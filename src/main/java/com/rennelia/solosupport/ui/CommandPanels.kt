package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rennelia.solosupport.data.Device
import com.rennelia.solosupport.data.Session
import com.rennelia.solosupport.data.SupportRequest

/**
 * Three equal-weight stat tiles at the top of the dashboard; each tile turns neutral when its
 * count is zero and takes its own tone otherwise, so only counts that need attention are
 * coloured. The caller counts, so the tiles can match the panels below them.
 */
@Composable
fun CommandSummary(live: Int, online: Int, requests: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        CcStat(
            label = "Live",
            value = live.toString(),
            modifier = Modifier.weight(1f),
            tone = if (live > 0) CcTone.Brand else CcTone.Neutral,
        )
        CcStat(
            label = "Online",
            value = online.toString(),
            modifier = Modifier.weight(1f),
            tone = if (online > 0) CcTone.Success else CcTone.Neutral,
        )
        CcStat(
            label = "Queue",
            value = requests.toString(),
            modifier = Modifier.weight(1f),
            tone = if (requests > 0) CcTone.Warning else CcTone.Neutral,
        )
    }
}

/**
 * The rows of the support-requests panel: at most six, in the order the snapshot gives them.
 * The panel meta still counts every request, so a longer queue shows as "9 open" over six rows.
 * The glyph takes the panel's accent, so the rows read as part of the highlighted panel.
 */
@Composable
fun SupportRequestsPanel(requests: List<SupportRequest>, accent: Color) {
    requests.take(6).forEach { request ->
        CcRow(
            title = request.issueSummary.ifBlank { "Support request" },
            subtitle = "${request.requesterName} · ${statusLabel(request.state)}",
            leading = {
                CcDeviceGlyph {
                    Icon(Icons.Filled.SupportAgent, contentDescription = null, tint = accent)
                }
            },
        ) {
            // Only the first letter is uppercased for display, so "high" shows as "High". The
            // outlined pill keeps priority apart from the filled status pills of other rows.
            CcPill(
                request.priority.replaceFirstChar { it.uppercase() },
                if (request.priority in setOf("high", "urgent", "critical")) CcTone.Brand else CcTone.Neutral,
                filled = false,
            )
        }
    }
}

/**
 * The device item of the older list layout. It draws the dashboard's DeviceRow, so both layouts
 * show a device and its start action alike.
 */
@Composable
fun DeviceCard(device: Device, onStartUnattended: (Device) -> Unit) {
    DeviceRow(device, onStartUnattended, selected = false)
}

/**
 * The session item of the older list layout. It draws SessionRow, so a session opens the same way
 * from either layout: by id, and only when it can open remote.
 */
@Composable
fun SessionCard(session: Session, device: Device?, onOpenSession: (String) -> Unit) {
    SessionRow(session, device, onOpenSession, selected = false)
}
