package com.rennelia.solosupport.ui

import com.rennelia.solosupport.data.AuthContext
import com.rennelia.solosupport.data.DashboardSnapshot
import com.rennelia.solosupport.data.MyOrganizations

/**
 * Defaults describe the screen before any data arrives: loading starts true and every fetched
 * value is null or empty.
 */
data class TechnicianUiState(
    val organizations: MyOrganizations? = null,
    val user: AuthContext? = null,
    val snapshot: DashboardSnapshot? = null,
    val selectedDestination: TechnicianDestination = TechnicianDestination.Dashboard,
    val remoteSessionId: String? = null,
    val openRemoteSessions: List<OpenRemoteSession> = emptyList(),
    val refreshingSessionSwitcher: Boolean = false,
    val sessionSwitcherError: String? = null,
    val sessionRecoveryPending: Boolean = false,
    val removingDeviceId: String? = null,
    val loading: Boolean = true,
    val message: String? = null,
    val signInError: String? = null,
    val identityUpgradePrompt: Boolean = false
)
