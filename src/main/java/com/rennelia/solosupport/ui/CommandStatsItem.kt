/*
 * Renders one lazy-list item as a row of three stat tiles that count live sessions, online devices
 * and queued requests. The class is itself a composable function taking a LazyItemScope, so an
 * instance can go wherever an item's content lambda is expected. Its three constructor values are
 * fixed for the instance and read on every composition.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rennelia.solosupport.data.Session
import com.rennelia.solosupport.data.SupportRequest

@Suppress("ktlint:standard:function-naming", "ktlint:standard:no-empty-first-line-in-method-block", "ktlint:standard:no-multi-spaces")
private class CommandStatsItem(
    private val liveSessions: List<Session>,
    private val onlineCount: Int,
    private val requests: List<SupportRequest>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Each tile has weight 1f, so the three split the width left after two 8.dp gaps equally.
        // Top alignment keeps them lined up at the top if one grows taller.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The tone marks a non-zero state. For example, two live sessions show "2" in Brand
            // tone, and none shows "0" in Neutral.
            CcStat(
                label = "Live",
                value = liveSessions.size.toString(),
                modifier = Modifier.weight(1f),
                tone = if (liveSessions.isNotEmpty()) CcTone.Brand else CcTone.Neutral,
            )
            // Online comes from a plain count rather than a list, so only a value above zero
            // switches the tile to Success.
            CcStat(
                label = "Online",
                value = onlineCount.toString(),
                modifier = Modifier.weight(1f),
                tone = if (onlineCount > 0) CcTone.Success else CcTone.Neutral,
            )
            // The queue tile counts the whole list, not the six rows QueueItem shows, and any
            // waiting request turns it Warning.
            CcStat(
                label = "Queue",
                value = requests.size.toString(),
                modifier = Modifier.weight(1f),
                tone = if (requests.isNotEmpty()) CcTone.Warning else CcTone.Neutral,
            )
        }
    }
}
