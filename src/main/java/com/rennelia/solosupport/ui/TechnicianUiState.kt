/*
 * Holds one immutable snapshot of the technician screen's state; changes are made by copying it,
 * as the extension below does when leaving the upgrade prompt.
 */
package com.rennelia.solosupport.ui

import com.rennelia.solosupport.data.AuthContext
import com.rennelia.solosupport.data.DashboardSnapshot
import com.rennelia.solosupport.data.MyOrganizations

/**
 * Defaults describe a fresh screen: loading is true, Dashboard is the destination, and every other
 * value is null, false or empty until filled in.
 */
data class TechnicianUiState(
    val organizations: MyOrganizations? = null,
    val user: AuthContext? = null,
    val snapshot: DashboardSnapshot? = null,
    val destination: TechnicianDestination = TechnicianDestination.Dashboard,
    val remoteSessionId: String? = null,
    val openRemoteSessions: List<OpenRemoteSession> = emptyList(),
    val refreshingSessionSwitcher: Boolean = false,
    val sessionError: String? = null,
    val canRetry: Boolean = false,
    val removingDeviceId: String? = null,
    val loading: Boolean = true,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val needsIdentityUpgrade: Boolean = false,
)

/** The Secure your account prompt's "Open settings": the prompt closes on the Settings tab. */
fun TechnicianUiState.openingSettingsFromUpgradePrompt(): TechnicianUiState =
    copy(destination = TechnicianDestination.Settings, needsIdentityUpgrade = false)
