/*
 * Renders the session at a given index as a SessionCard, with the matching device looked up in the
 * snapshot.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.rennelia.solosupport.data.DashboardSnapshot
import com.rennelia.solosupport.data.Session

class DashboardSessionItem(
  private val items: List<Session>,
  private val snapshot: DashboardSnapshot?,
  private val onOpenSession: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val session = this.items[index]
    SessionCard(
      session = session,
      device = this.snapshot?.devices?.firstOrNull { candidate -> candidate.id == session.deviceId },
      onOpenSession = this.onOpenSession,
    )
  }
}
