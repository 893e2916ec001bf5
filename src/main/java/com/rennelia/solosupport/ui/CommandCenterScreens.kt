/*
 * Compose screens for the technician app: a recovery screen for a saved session that cannot
 * reconnect, a sign-in form, and a shell with a bottom navigation bar that switches between
 * dashboard, devices, sessions and settings. All data comes in as parameters such as
 * TechnicianUiState and SoftwareUpdateState, and every action leaves through a callback lambda.
 * The screens keep only local UI state, such as typed credentials and whether the forgot-password
 * dialog is open. TechnicianShell composes one destination screen from state.destination and lays
 * a dimming spinner over it while state.loading is true. SessionRow and DeviceRow are shared by
 * the list screens, and each one decides from the item's own fields whether its play action is
 * offered.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SettingsApplications
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.rennelia.solosupport.data.Device
import com.rennelia.solosupport.data.Session

@Composable
fun SessionRecoveryScreen(loading: Boolean, onRetry: () -> Unit, onSignOut: () -> Unit) {
    val c = Cc.colors
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        CcBrandMark(size = 48)
        Spacer(Modifier.height(20.dp))
        Text("Reconnecting your workspace", color = c.text, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text("Your technician session is still saved. Check your connection and retry without signing in again.", color = c.textSecondary)
        Spacer(Modifier.height(24.dp))
        // Retry is disabled while loading, so repeated taps cannot start overlapping reconnect
        // attempts. The label switches to show that an attempt is running.
        Button(
            onClick = onRetry,
            enabled = !loading,
            modifier = Modifier.fillMaxWidth().height(ccButtonHeight),
            shape = ccButtonShape,
            colors = ccPrimaryButtonColors(),
        ) { Text(if (loading) "Reconnecting..." else "Retry connection") }
        Spacer(Modifier.height(10.dp))
        // Sign out is disabled during loading as well, so a sign-out cannot run while a retry is
        // still in progress.
        OutlinedButton(
            onClick = onSignOut,
            enabled = !loading,
            shape = ccButtonShape,
            modifier = Modifier.fillMaxWidth().height(ccButtonHeight),
            border = ccOutlineBorder(),
            colors = ccOutlineButtonColors(),
        ) { Text("Sign out") }
    }
}

@Composable
fun SignInScreen(
    loading: Boolean,
    error: String?,
    updates: SoftwareUpdateState,
    onSignIn: () -> Unit,
    onPasswordSignIn: (String, String) -> Unit,
    onForgotPassword: (String, (String?) -> Unit) -> Unit,
    onOpenPlayReview: () -> Unit,
) {
    val c = Cc.colors
    // Email is held with rememberSaveable, so it survives configuration changes. The password uses
    // plain remember, so it is not written to saved instance state and is cleared on recreation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The dialog flag uses plain remember, so an open forgot-password dialog closes after a
    // configuration change.
    var showForgot by remember { mutableStateOf(false) }
    // Email must contain a non-whitespace character, but the password only has to be non-empty.
    // For example, email "  " blocks submission, while a password of a single space allows it.
    val canSubmit = !loading && email.isNotBlank() && password.isNotEmpty()
    // verticalScroll keeps the whole form reachable when the screen is short or the keyboard
    // covers part of it.
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(Modifier.padding(top = 28.dp)) {
            CcBrandMark(size = 56)
            Spacer(Modifier.height(20.dp))
            Text("SoLo Support Technician", color = c.text, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(8.dp))
            Text(
                "Sign in with your RenneLia account: Google, or the email and password linked to your technician profile. Customer accounts are not allowed in this app.",
                color = c.textSecondary,
            )
        }
        Column(Modifier.padding(top = 24.dp)) {
            OutlinedTextField(
                value = email, onValueChange = { email = it },
                singleLine = true, enabled = !loading,
                label = { Text("Email") }, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next, autoCorrectEnabled = false),
            )
            Spacer(Modifier.height(8.dp))
            // The Done key on the keyboard submits only when canSubmit holds. This repeats the
            // sign-in button's enabled rule, so the keyboard cannot send an empty or in-flight
            // request.
            PasswordField(password, { password = it }, "Password", !loading, ImeAction.Done, { if (canSubmit) onPasswordSignIn(email, password) })
            // The error is shown only when it is non-null and not blank. The null check
            // smart-casts error to String for the Text below.
            if (!error.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(10.dp))
            // Email and password are passed exactly as typed, without trimming. The callback
            // receives any surrounding spaces.
            Button(
                onClick = { onPasswordSignIn(email, password) },
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth().height(ccButtonHeight),
                shape = ccButtonShape,
                colors = ccPrimaryButtonColors(),
            ) { Text(if (loading) "Signing in..." else "Sign in") }
            TextButton(onClick = { showForgot = true }, enabled = !loading) {
                Text("Forgot password?", color = c.brand)
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                HorizontalDivider(modifier = Modifier.weight(1f), color = c.border)
                Text("  or  ", color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
                HorizontalDivider(modifier = Modifier.weight(1f), color = c.border)
            }
            // Google sign-in has no credential requirement, so it is gated only on loading.
            OutlinedButton(
                onClick = onSignIn,
                enabled = !loading,
                shape = ccButtonShape,
                modifier = Modifier.fillMaxWidth().height(ccButtonHeight),
                border = ccOutlineBorder(),
                colors = ccOutlineButtonColors(),
            ) { Text("Sign in with Google") }
            Spacer(Modifier.height(10.dp))
            OutlinedButton(
                onClick = onOpenPlayReview,
                enabled = !loading,
                shape = ccButtonShape,
                modifier = Modifier.fillMaxWidth().height(ccButtonHeight),
                border = ccOutlineBorder(),
                colors = ccOutlineButtonColors(),
            ) { Text("Create account for Play review") }
            Spacer(Modifier.height(20.dp))
            // Update status is shown before sign-in too, using the same card as the Settings
            // screen.
            CcPanel(title = "Software updates") { SoftwareUpdateCard(updates) }
        }
    }
    // The dialog sits outside the form Column and is only composed while showForgot is true. It is
    // seeded with whatever email is currently typed, and it gets onForgotPassword unchanged.
    // Dismissing it just clears the flag.
    if (showForgot) {
        ForgotPasswordDialog(initialEmail = email, onSend = onForgotPassword, onDismiss = { showForgot = false })
    }
}

@Composable
fun TechnicianShell(
    state: TechnicianUiState,
    snackbarHostState: SnackbarHostState,
    appearance: AppearanceMode,
    onAppearance: (AppearanceMode) -> Unit,
    onSelect: (TechnicianDestination) -> Unit,
    onRefresh: () -> Unit,
    onStartUnattended: (Device) -> Unit,
    onRemoveDevice: (Device) -> Unit,
    onOpenSession: (String) -> Unit,
    updates: SoftwareUpdateState,
    onOrganizations: () -> Unit,
    onSignOut: () -> Unit,
    password: PasswordActions,
) {
    val c = Cc.colors
    Scaffold(
        containerColor = c.bg,
        topBar = {
            val tenantName = state.snapshot?.tenant?.name?.takeIf { it.isNotBlank() } ?: "SoLo Support"
            val accountLabel = state.user?.email ?: state.user?.name
            CcHeader(
                title = tenantName,
                subtitle = accountLabel,
                actions = {
                    IconButton(onClick = onRefresh) {
                        Icon(
                            Icons.Filled.Refresh,
                            contentDescription = "Refresh",
                            tint = c.textSecondary,
                        )
                    }
                },
            )
        },
        bottomBar = {
            Column {
                HorizontalDivider(color = c.border)
                NavigationBar(containerColor = c.sidebar, tonalElevation = 0.dp) {
                    // One item is created per enum entry, in declaration order. A new destination
                    // also needs a branch in icon() and in the screen `when` below.
                    TechnicianDestination.entries.forEach { destination ->
                        NavigationBarItem(
                            selected = state.destination == destination,
                            onClick = { onSelect(destination) },
                            icon = {
                                Icon(
                                    destination.icon(),
                                    contentDescription = destination.label,
                                )
                            },
                            label = { Text(destination.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = Color.White,
                                selectedTextColor = c.text,
                                indicatorColor = c.brand,
                                unselectedIconColor = c.textSecondary,
                                unselectedTextColor = c.textSecondary,
                            ),
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Exactly one destination screen is composed at a time, chosen by
            // state.destination.
            when (state.destination) {
                TechnicianDestination.Dashboard -> CommandScreen(state, onOpenSession, onStartUnattended)
                // The callback order here differs from CommandScreen's (start, open, remove), so
                // check the parameters when editing either call.
                TechnicianDestination.Devices -> DeviceInventoryScreen(state, onStartUnattended, onOpenSession, onRemoveDevice)
                TechnicianDestination.Sessions -> SessionsScreen(state, onOpenSession)
                TechnicianDestination.Settings -> SettingsScreen(
                    state, appearance, onAppearance, onRefresh, onOrganizations, onSignOut, updates, password,
                )
            }
            // The overlay is declared after the destination screen inside the same Box, so it
            // draws on top. The color is black at alpha 0x99.
            if (state.loading) {
                Box(
                    Modifier.fillMaxSize().background(Color(0x99000000)),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = c.brand) }
            }
        }
    }
}

@Composable
private fun CommandScreen(
    state: TechnicianUiState,
    onOpenSession: (String) -> Unit,
    onStartUnattended: (Device) -> Unit,
) {
    val c = Cc.colors
    // With no snapshot yet, each list becomes empty, so every panel shows its empty state instead
    // of failing.
    val devices = state.snapshot?.devices.orEmpty()
    val sessions = state.snapshot?.sessions.orEmpty()
    // "Active" means any session that canOpenRemote accepts. The same test enables opening a
    // session in SessionRow.
    val activeSessions = sessions.filter { it.canOpenRemote }
    // Only statuses "online", "idle" and "active" are counted. For example, devices with statuses
    // online, idle and offline give 2.
    val online = devices.count { it.status in setOf("online", "idle", "active") }
    val requests = state.snapshot?.supportRequests.orEmpty()
    // At most the first five devices that pass canStartUnattended for the current user are kept,
    // in snapshot order.
    val startable = devices.filter { it.canStartUnattended(state.user) }.take(5)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { CommandSummary(activeSessions.size, online, requests.size) }
        item {
            // The meta text shows the full active count, but only the first 8 rows are drawn. With
            // 12 active sessions, the panel says "12 active" and lists 8.
            CcPanel(title = "Live sessions", meta = "${activeSessions.size} active") {
                if (activeSessions.isEmpty()) CcEmpty("No live sessions", "Active and waiting remote sessions appear here.")
                // A row is highlighted only when exactly one session is active. With two or more,
                // none is marked selected.
                activeSessions.take(8).forEachIndexed { index, session ->
                    SessionRow(
                        session = session,
                        device = devices.find { it.id == session.deviceId },
                        onOpen = onOpenSession,
                        selected = index == 0 && activeSessions.size == 1,
                    )
                }
            }
        }
        item {
            // Open requests get a red accent. With none, a neutral panel still appears with "0
            // open" and an explanation.
            if (requests.isNotEmpty()) {
                CcPanel(title = "Support requests", meta = "${requests.size} open", accent = c.red) {
                    SupportRequestsPanel(requests = requests, accent = c.red)
                }
            } else {
                CcPanel(title = "Support requests", meta = "0 open") {
                    CcEmpty("No customer feedback currently shared", "Support requests appear here when customers share them.")
                }
            }
        }
        item {
            // The panel is left out entirely when no device is startable, so the LazyColumn item
            // renders nothing.
            if (startable.isNotEmpty()) {
                CcPanel(title = "Start unattended", meta = "${startable.size} ready") {
                    startable.forEachIndexed { index, device ->
                        DeviceRow(device, onStartUnattended, index == 0)
                    }
                    // The shared button starts startable[0], the same device whose row is
                    // highlighted. The list is non-empty here, so the index is valid.
                    CcStartUnattendedButton { onStartUnattended(startable[0]) }
                }
            }
        }
    }
}

@Composable
private fun SessionsScreen(state: TechnicianUiState, onOpenSession: (String) -> Unit) {
    val c = Cc.colors
    val sessions = state.snapshot?.sessions.orEmpty()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            CcPanel(title = "All sessions") {
                // Unlike the dashboard, every session is listed, whatever canOpenRemote says and
                // with no limit. The first row is always marked selected.
                if (sessions.isEmpty()) CcEmpty("No sessions", "Remote and guided sessions appear here when available.")
                val devices = state.snapshot?.devices.orEmpty()
                sessions.forEachIndexed { index, session ->
                    val device = devices.find { it.id == session.deviceId }
                    SessionRow(session, device, onOpenSession, index == 0)
                }
            }
        }
    }
}

@Composable
fun SessionRow(session: Session, device: Device?, onOpen: (String) -> Unit, selected: Boolean) {
    val c = Cc.colors
    // With no device, the title is the last 8 characters of the session id, or the whole id if it
    // is shorter.
    CcRow(
        title = device?.displayName ?: session.id.takeLast(8),
        subtitle = listOf(session.joinMode.replaceFirstChar { it.uppercase() }, session.sessionCode.orEmpty())
            .filter(String::isNotBlank)
            .joinToString(" \u00b7 "),
        onClick = if (session.canOpenRemote) {
            { onOpen(session.id) }
        } else {
            null
        },
        selected = selected,
        leading = {
            CcDeviceGlyph {
                Icon(
                    Icons.Filled.SettingsApplications,
                    contentDescription = null,
                    tint = c.textSecondary,
                )
            }
        },
        trailing = {
            CcPill(statusLabel(session.status), statusTone(session.status))
            if (session.canOpenRemote) {
                Icon(
                    Icons.Filled.PlayArrow,
                    contentDescription = "Open remote",
                    tint = c.brand,
                )
            }
        },
    )
}

@Composable
fun DeviceRow(device: Device, onConnect: (Device) -> Unit, selected: Boolean) {
    val c = Cc.colors
    CcRow(
        title = device.displayName,
        subtitle = "${device.platform} \u00b7 ${device.monitors} display${if (device.monitors == 1) "" else "s"}",
        selected = selected,
        leading = {
            CcDeviceGlyph {
                Icon(
                    Icons.Filled.SettingsApplications,
                    contentDescription = null,
                    tint = c.textSecondary,
                )
            }
        },
        trailing = {
            CcPill(statusLabel(device.status), statusTone(device.status))
            IconButton(
                onClick = { onConnect(device) },
                enabled = device.mode == "host-agent" && device.unattendedAccess && device.status in setOf("online", "idle"),
            ) {
                // The description depends only on unattendedAccess. A disabled button still reads
                // "Start unattended" when that flag is set.
                Icon(
                    Icons.Filled.PlayArrow,
                    contentDescription = if (device.unattendedAccess) "Start unattended" else "Remote",
                    tint = c.brand,
                )
            }
        },
    )
}

@Composable
private fun SettingsScreen(
    state: TechnicianUiState,
    appearance: AppearanceMode,
    onAppearance: (AppearanceMode) -> Unit,
    onRefresh: () -> Unit,
    onOrganizations: () -> Unit,
    onSignOut: () -> Unit,
    updates: SoftwareUpdateState,
    password: PasswordActions,
) {
    val c = Cc.colors
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        CcPanel(title = "Account") {
            // Email is preferred, then name. With no user loaded, the line shows an empty value.
            SettingLine("Email", state.user?.email ?: state.user?.name.orEmpty(), first = true)
            // Only the first character of the role is uppercased. For example, "technician"
            // becomes "Technician", and a missing role shows as empty.
            SettingLine("Role", state.user?.role?.replaceFirstChar { it.uppercase() }.orEmpty())
            SettingLine("Organization", state.snapshot?.tenant?.name.orEmpty())
        }
        // Password changes are delegated entirely to PasswordPanel through the PasswordActions
        // bundle passed into the shell.
        PasswordPanel(actions = password)
        CcPanel(title = "Appearance") {
            Row(
                Modifier.fillMaxWidth()
                    .background(c.bg, RoundedCornerShape(10.dp))
                    .border(1.dp, c.border, RoundedCornerShape(10.dp))
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // This is a segmented control with one equal-width cell per AppearanceMode. The
                // highlight follows the appearance parameter, so a tap only calls onAppearance,
                // and the fill moves only once the caller passes the new mode back.
                AppearanceMode.entries.forEach { mode ->
                    val selected = mode == appearance
                    // The RadioButton role and the selected semantics let accessibility services
                    // announce these cells as a single-choice group and report which one is
                    // chosen.
                    Box(
                        Modifier.weight(1f).height(40.dp)
                            .background(if (selected) c.brandFill else Color.Transparent, RoundedCornerShape(8.dp))
                            .clickable(role = Role.RadioButton) { onAppearance(mode) }
                            .semantics { this.selected = selected; contentDescription = "${mode.label} appearance" },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(mode.label, color = if (selected) Color.White else c.textSecondary, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
        CcPanel(title = "Software updates") { SoftwareUpdateCard(updates) }
        // The environment label is a fixed string and does not reflect any runtime setting.
        CcPanel(title = "Connection") { SettingLine("API environment", "Production", first = true) }
        // This calls the same onRefresh as the header's refresh icon.
        Button(onClick = onRefresh, modifier = Modifier.fillMaxWidth().height(ccButtonHeight), shape = ccButtonShape, colors = ccPrimaryButtonColors()) { Text("Refresh") }
        OutlinedButton(onClick = onOrganizations, modifier = Modifier.fillMaxWidth().height(ccButtonHeight), shape = ccButtonShape, border = ccOutlineBorder(), colors = ccOutlineButtonColors()) { Text("Change organization") }
        OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth().height(ccButtonHeight), shape = ccButtonShape, border = ccOutlineBorder(), colors = ccOutlineButtonColors()) { Text("Sign out") }
    }
}

/** A label/value line; every line except the first is preceded by a divider. */
@Composable
private fun SettingLine(label: String, value: String, first: Boolean = false, mono: Boolean = false) {
    val c = Cc.colors
    Column(Modifier.fillMaxWidth()) {
        if (!first) HorizontalDivider(color = c.border)
        // A Top alignment keeps the label on the first line when the value wraps onto a second.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 9.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(label, color = c.textSecondary, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.width(12.dp))
            // weight(1f, fill = false) lets the value shrink to the space left beside the label
            // without stretching short values. Long values wrap to two lines and then end with an
            // ellipsis.
            Text(
                value,
                modifier = Modifier.weight(1f, fill = false),
                color = c.text,
                fontWeight = FontWeight.SemiBold,
                fontFamily = if (mono) Cc.mono else null,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Icon shown for each navigation destination. */
internal fun TechnicianDestination.icon(): ImageVector = when (this) {
    TechnicianDestination.Dashboard -> Icons.Filled.Dashboard
    TechnicianDestination.Devices -> Icons.Filled.Devices
    TechnicianDestination.Sessions -> Icons.Filled.Cast
    TechnicianDestination.Settings -> Icons.Filled.Settings
}
