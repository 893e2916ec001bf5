/*
 * Drives the technician screen's state. Each user action launches a coroutine in viewModelScope
 * that calls AuthRepository and ControlPlaneClient, then writes a new TechnicianUiState into one
 * MutableStateFlow that the UI observes. The sign-in paths (callback intent, email and password,
 * saved-session restore) store the user and then call refreshSnapshot to load the dashboard, while
 * the organization flows replace the whole state with a fresh one. Remote sessions are opened,
 * woken, switched and ended against the snapshot's session list and the locally open sessions.
 * Failures go through shared handlers: OrganizationSelectionRequired cancels all work and shows
 * the picker, and other errors either keep the user, offer a retry or clear the sign-in.
 */
package com.rennelia.solosupport.ui

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rennelia.solosupport.auth.AuthRepository
import com.rennelia.solosupport.auth.OrganizationSelectionRequired
import com.rennelia.solosupport.auth.PasswordChangeResult
import com.rennelia.solosupport.auth.RequestGeneration
import com.rennelia.solosupport.data.ControlPlaneClient
import com.rennelia.solosupport.data.ControlPlaneException
import com.rennelia.solosupport.data.Device
import com.rennelia.solosupport.data.userMessage
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SoLoTechnicianViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The base URL comes from the JVM system property solosupport.controlPlaneUrl, with a built-in
     * default when the property is unset. This one client is passed to the repository and is
     * narrowed per workspace through forWorkspace.
     */
    internal val controlPlaneClient = ControlPlaneClient(System.getProperty("solosupport.controlPlaneUrl", "https://api.controlplane.example"))
    internal val authRepository = AuthRepository(application, controlPlaneClient)
    /**
     * Shared by refreshSnapshot, refreshSessionSwitcher and removeDevice. The refresh functions
     * capture it before launching and check it before applying a snapshot, while a removal
     * advances it, so a refresh started before a removal is checked against the newer value.
     */
    internal val inventoryGeneration = RequestGeneration()
    /**
     * This is the single writable copy of the UI state. It is internal, so other code in the
     * module can write it, while the UI gets only the read-only state view below.
     */
    internal val _state = MutableStateFlow(TechnicianUiState())
    val state: StateFlow<TechnicianUiState> = _state

    init {
        // Session restore starts as soon as the view model is constructed, so a saved sign-in is
        // picked up with no user action.
        restoreSession()
    }

    /**
     * Returns false for any other error, so callers can go on to their own handling. On
     * OrganizationSelectionRequired it cancels every coroutine in viewModelScope, the caller's own
     * included, and replaces the whole state with a fresh one that holds only the organization
     * list, so the user, snapshot and open sessions are all dropped.
     */
    private fun handleOrganizationSelection(error: Throwable): Boolean {
        val selection = error as? OrganizationSelectionRequired ?: return false
        viewModelScope.coroutineContext.cancelChildren()
        _state.value = TechnicianUiState(organizations = selection.organizations, loading = false)
        return true
    }

    fun showOrganizations() {
        // The call is ignored while a load or a session-switcher refresh is running. It is refused
        // with a status message while remote sessions are open, because switching resets the state
        // and would discard those sessions.
        if (_state.value.loading || _state.value.refreshingSessionSwitcher) return
        if (_state.value.openRemoteSessions.isNotEmpty()) {
            _state.update {
                it.copy(statusMessage = "Close your open remote sessions before switching organizations.")
            }
            return
        }
        // In-flight work is cancelled and the repository workspace cleared before the list loads,
        // so no late result from the previous organization can write into the picker state.
        viewModelScope.coroutineContext.cancelChildren()
        authRepository.clearWorkspace()
        viewModelScope.launch {
            // This builds a fresh state rather than a copy, so nothing from the previous
            // organization survives while the list loads.
            _state.value = TechnicianUiState(loading = true)
            runCancellableCatching { authRepository.organizations() }
                .onSuccess { organizations ->
                    _state.value = TechnicianUiState(organizations = organizations, loading = false)
                }
                .onFailure { error ->
                    applyAuthenticationFailure(error.message ?: "Could not load organizations.")
                }
        }
    }

    fun selectOrganization(slug: String) {
        if (_state.value.loading) return
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // On success the state is rebuilt around the returned user alone, and refreshSnapshot
            // then loads the chosen organization's dashboard. If another selection is required,
            // the picker is shown again. Any other failure keeps the current picker and shows the
            // error text.
            runCancellableCatching { authRepository.selectOrganization(slug) }
                .onSuccess {
                    _state.value = TechnicianUiState(user = it, loading = false)
                    refreshSnapshot()
                }
                .onFailure { error ->
                    if (!handleOrganizationSelection(error)) {
                        _state.update { state ->
                            state.copy(loading = false, statusMessage = error.message)
                        }
                    }
                }
        }
    }

    fun acceptInvitation(id: String) {
        if (_state.value.loading) return
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // The invitation call and the organization reload share one catching block, so a
            // failure in either clears loading and shows a status message. The state is reset to
            // the refreshed picker only when both succeed.
            runCancellableCatching {
                authRepository.authenticatedRequest { token ->
                    controlPlaneClient.acceptInvitation(token, id)
                }
                authRepository.organizations()
            }.onSuccess { organizations ->
                _state.value = TechnicianUiState(organizations = organizations, loading = false)
            }.onFailure { error ->
                _state.update { it.copy(loading = false, statusMessage = error.message) }
            }
        }
    }

    fun createOrganization(name: String, slug: String) {
        if (_state.value.loading) return
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // Same shape as acceptInvitation: create the organization, then reload the list so the
            // new entry shows up in the picker.
            runCancellableCatching {
                authRepository.authenticatedRequest { token ->
                    controlPlaneClient.createOrganization(token, name, slug)
                }
                authRepository.organizations()
            }.onSuccess { organizations ->
                _state.value = TechnicianUiState(organizations = organizations, loading = false)
            }.onFailure { error ->
                _state.update { it.copy(loading = false, statusMessage = error.message) }
            }
        }
    }

    fun createSignInIntent(): Intent = authRepository.createSignInIntent()

    fun completeSignIn(intent: Intent?) {
        // A null result intent fails at once, with no coroutine launched.
        // applyAuthenticationFailure then decides between offering a retry and a clean signed-out
        // state.
        if (intent == null) {
            Log.w("SoLoTechnicianApp", "Supabase sign-in returned no callback data")
            applyAuthenticationFailure("Sign-in did not return to the app. Please try again.")
            return
        }
        viewModelScope.launch {
            // Unlike the email path, there is no loading guard here, so every callback that
            // arrives is processed.
            _state.update { it.copy(loading = true, statusMessage = "Checking technician account") }
            runCancellableCatching { authRepository.completeSignIn(intent) }.onSuccess { authenticatedUser ->
                Log.i("SoLoTechnicianApp", "Technician Google sign-in completed")
                _state.update {
                    it.copy(
                        user = authenticatedUser,
                        loading = false,
                        canRetry = false,
                        statusMessage = "Signed in as ${authenticatedUser.email ?: authenticatedUser.name}",
                    )
                }
                // The dashboard load runs in its own coroutine after the user is stored. A failure
                // there is handled by refreshSnapshot's own error path, not by this sign-in.
                refreshSnapshot()
            }.onFailure { error ->
                if (!handleOrganizationSelection(error)) {
                    Log.w("SoLoTechnicianApp", "Technician sign-in failed: ${error.message}")
                    applyAuthenticationFailure(error.message ?: "Sign-in failed")
                }
            }
        }
    }

    /**
     * The demo flag only changes the status text and suppresses the identity-upgrade prompt. The
     * same credential sign-in runs either way.
     */
    fun signInWithCredentials(email: String, password: String, demo: Boolean = false) {
        if (_state.value.loading) return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    loading = true,
                    statusMessage = if (demo) "Opening demo workspace..." else null,
                    errorMessage = null,
                )
            }
            runCancellableCatching { authRepository.signInWithCredentials(email, password) }
                .onSuccess { signIn ->
                    Log.i("SoLoTechnicianApp", "Technician email sign-in completed")
                    // needsIdentityUpgrade is forced to false for the demo workspace, so the
                    // upgrade prompt appears only for non-demo sign-ins that the repository flags.
                    _state.update {
                        it.copy(
                            user = signIn.user,
                            loading = false,
                            canRetry = false,
                            statusMessage = "Signed in as ${signIn.user.email ?: signIn.user.name}",
                            errorMessage = null,
                            needsIdentityUpgrade = signIn.needsIdentityUpgrade && !demo,
                        )
                    }
                    refreshSnapshot()
                }
                .onFailure { error ->
                    if (!handleOrganizationSelection(error)) {
                        // Only the exception's class name is logged here, unlike completeSignIn,
                        // which logs the message text.
                        Log.w(
                            "SoLoTechnicianApp",
                            "Technician email sign-in failed: ${error.javaClass.simpleName}",
                        )
                        val message = error.message ?: "Sign-in failed"
                        // applyAuthenticationFailure writes the text into statusMessage. The
                        // update that follows moves it into errorMessage and clears statusMessage,
                        // so the two steps must stay in this order for the text to end up only in
                        // errorMessage.
                        applyAuthenticationFailure(message)
                        _state.update {
                            it.copy(
                                statusMessage = null,
                                errorMessage = message,
                            )
                        }
                    }
                }
        }
    }

    fun usesSharedAccount(): Boolean = authRepository.usesSharedAccount()

    fun dismissIdentityUpgradePrompt() {
        _state.update { it.copy(needsIdentityUpgrade = false) }
    }

    fun openSettingsFromUpgradePrompt() {
        _state.update { it.openingSettingsFromUpgradePrompt() }
    }

    fun requestPasswordReset(
        email: String,
        onResult: (String?) -> Unit,
    ) {
        // The lambda's parameter is typed String explicitly, so it cannot match this member's
        // (String?) -> Unit callback. The inner call therefore resolves to the extension rather
        // than recursing into this function.
        viewModelScope.launch {
            // A cancelled reset reports nothing: the extension in RequestPasswordReset.kt rethrows
            // cancellation, and otherwise answers with the confirmation or failure text.
            requestPasswordReset(email) { reply: String -> onResult(reply) }
        }
    }

    fun changePassword(
        password: String,
        nonce: String?,
        onResult: (PasswordChangeResult) -> Unit,
    ) {
        viewModelScope.launch {
            // A successful setPassword result is passed to onResult as is. A thrown error becomes
            // PasswordChangeResult.Failed, carrying its message or a generic fallback.
            runCatching { authRepository.setPassword(password, nonce) }
                .onSuccess(onResult)
                .onFailure { error ->
                    onResult(PasswordChangeResult.Failed(error.message ?: "Could not change the password."))
                }
        }
    }

    fun requestPasswordCode(onResult: (String?) -> Unit) {
        viewModelScope.launch {
            // onResult gets null on success and a user-facing message on failure; the message
            // comes from passwordEmailFailureMessage.
            runCatching { authRepository.requestPasswordReauthentication() }
                .onSuccess { onResult(null) }
                .onFailure { error -> onResult(passwordEmailFailureMessage(error)) }
        }
    }

    fun upgradeIdentity(onResult: (String?) -> Unit) {
        viewModelScope.launch {
            // The handler receives this view model and the callback, and it runs inside
            // viewModelScope. signOut, an organization switch or a selection requirement therefore
            // cancels it along with all other work.
            UpgradeIdentityHandler(this@SoLoTechnicianViewModel, onResult).run()
        }
    }

    /**
     * Any error other than ControlPlaneException, such as an I/O failure, is reported as a
     * connection problem. Rate limiting is checked before server errors. Examples: status 429
     * gives the wait message, 503 gives the unavailable message, and 400 with no userMessage gives
     * "The request failed (400)."
     */
    internal fun passwordEmailFailureMessage(error: Throwable): String {
        val diagnostic = error as? ControlPlaneException
            ?: return "Could not reach SoLo Support. Check your connection and try again."
        return when {
            diagnostic.statusCode == 429 ->
                "Too many requests. Wait a few minutes and try again."
            diagnostic.statusCode >= 500 ->
                "Email is not available right now. Try again later."
            else ->
                diagnostic.userMessage
                    ?: "The request failed (${diagnostic.statusCode})."
        }
    }

    fun refreshSnapshot() {
        // Skipped while a device removal is in flight, so the removal's own response decides the
        // inventory until its marker is cleared.
        if (_state.value.removingDeviceId != null) return
        // The generation is captured before launching and checked once the snapshot arrives. That
        // check runs inside runCancellableCatching, so anything it throws is handled like a failed
        // request.
        val refreshGeneration = inventoryGeneration.capture()
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            runCancellableCatching {
                authRepository.authenticatedRequest { token -> controlPlaneClient.getSnapshot(token) }
                    .also { inventoryGeneration.check(refreshGeneration) }
            }.onSuccess { snapshot ->
                _state.update { it.withSnapshot(snapshot).copy(loading = false, statusMessage = null) }
            }.onFailure { error ->
                inventoryGeneration.check(refreshGeneration)
                // Other errors split on whether the repository still holds a recoverable session.
                // Without one, applyTokenRecoveryFailure handles it. With one, the current
                // snapshot stays on screen and only the error is shown.
                if (!handleOrganizationSelection(error)) {
                    if (!authRepository.hasRecoverableSession()) {
                        applyTokenRecoveryFailure()
                    } else {
                        _state.update {
                            it.copy(loading = false, statusMessage = error.message ?: "Could not load dashboard")
                        }
                    }
                }
            }
        }
    }

    fun select(destination: TechnicianDestination) {
        _state.update { it.copy(destination = destination) }
    }

    fun refreshSessionSwitcher() {
        // Uses its own refreshingSessionSwitcher flag and sessionError field rather than loading
        // and statusMessage. Refreshing the switcher therefore leaves the dashboard's loading flag
        // and status text untouched.
        if (_state.value.refreshingSessionSwitcher || _state.value.removingDeviceId != null) return
        val refreshGeneration = inventoryGeneration.capture()
        viewModelScope.launch {
            _state.update { it.copy(refreshingSessionSwitcher = true, sessionError = null) }
            runCancellableCatching {
                authRepository.authenticatedRequest { token -> controlPlaneClient.getSnapshot(token) }
                    .also { inventoryGeneration.check(refreshGeneration) }
            }.onSuccess { snapshot ->
                _state.update {
                    it.withSnapshot(snapshot).copy(refreshingSessionSwitcher = false)
                }
            }.onFailure { error ->
                inventoryGeneration.check(refreshGeneration)
                if (!handleOrganizationSelection(error)) {
                    // Unlike refreshSnapshot there is no else branch. After
                    // applyTokenRecoveryFailure runs, the switcher still clears its flag and shows
                    // the error in sessionError.
                    if (!authRepository.hasRecoverableSession()) applyTokenRecoveryFailure()
                    _state.update {
                        it.copy(
                            refreshingSessionSwitcher = false,
                            sessionError = error.message
                                ?: "Could not refresh sessions. Try again.",
                        )
                    }
                }
            }
        }
    }

    fun switchSession(sessionId: String) {
        val state = _state.value
        // The request is ignored during a load or a switcher refresh, and when the target is
        // already the active session.
        if (state.loading || state.refreshingSessionSwitcher || sessionId == state.remoteSessionId) return
        // The id must appear in the switcher's own list and be openable remotely. An id that the
        // list filters out, or that cannot be opened, is silently ignored.
        val selectedSession = sessionSwitcherSessions(
            snapshot = state.snapshot,
            openSessions = state.openRemoteSessions,
            currentSessionId = state.remoteSessionId,
        ).firstOrNull { it.id == sessionId && it.canOpenRemote } ?: return
        openSession(selectedSession.id)
    }

    fun connectAnotherDevice(deviceId: String) {
        val state = _state.value
        if (state.loading || state.refreshingSessionSwitcher) return
        // Only devices offered by the switcher can be connected. startUnattended then applies its
        // own removal and permission guards.
        val device = state.sessionSwitcherDevices().firstOrNull { it.id == deviceId } ?: return
        startUnattended(device)
    }

    fun openSession(sessionId: String) {
        val state = _state.value
        // An already open session is just made active, with no network call.
        if (state.openRemoteSessions.any { it.id == sessionId }) {
            _state.update { it.copy(remoteSessionId = sessionId) }
            return
        }
        val selectedSession = state.snapshot?.sessions?.firstOrNull { it.id == sessionId }
        // An unattended snapshot session with a device is reconnected through a wake, without
        // ending it first. Any other id, including one missing from the snapshot, is opened
        // locally, with null device and join mode when they are unknown.
        if (selectedSession?.joinMode == "unattended" && selectedSession.deviceId.isNotBlank()) {
            reconnectUnattendedSession(
                currentSessionId = selectedSession.id,
                deviceId = selectedSession.deviceId,
                endCurrentFirst = false,
            )
            return
        }
        _state.update { current ->
            current.openRemoteSession(
                sessionId = sessionId,
                deviceId = selectedSession?.deviceId,
                joinMode = selectedSession?.joinMode,
            )
        }
    }

    fun wakeRemoteSession(sessionId: String) {
        val state = _state.value
        val knownSession = state.snapshot?.sessions?.firstOrNull { it.id == sessionId }
        val interactiveSession = state.openRemoteSessions.firstOrNull { it.id == sessionId }
        // The device id comes from the snapshot when it has a non-blank one. Otherwise it comes
        // from the locally open session, but only if that session is unattended. Example: a
        // session absent from the snapshot but open locally as unattended on device d1 yields
        // deviceId d1, so it is woken. A local session with any other join mode yields null, so
        // the call only logs.
        val deviceId = knownSession?.deviceId?.takeIf { it.isNotBlank() }
            ?: interactiveSession?.deviceId.takeIf { interactiveSession?.joinMode == "unattended" }
        // The snapshot's join mode takes precedence over the local one when both exist.
        val joinMode = knownSession?.joinMode ?: interactiveSession?.joinMode
        if (joinMode == "unattended" && !deviceId.isNullOrBlank()) {
            Log.i(
                "SoLoTechnicianApp",
                "Waking unattended remote session sessionId=$sessionId deviceId=$deviceId",
            )
            // Unlike openSession's reconnect, waking asks the server to end the current session
            // before the wake.
            reconnectUnattendedSession(sessionId, deviceId, endCurrentFirst = true)
        } else {
            Log.w(
                "SoLoTechnicianApp",
                "Cannot wake remote session sessionId=$sessionId joinMode=$joinMode deviceId=$deviceId",
            )
        }
    }

    fun closeRemote() {
        // The open-session list is left as is when no session is active, but the snapshot is
        // refreshed in both cases.
        _state.update { state ->
            val activeSessionId = state.remoteSessionId
            if (activeSessionId == null) state else
                state.removeRemoteSession(activeSessionId)
        }
        refreshSnapshot()
    }

    fun endRemoteSession(sessionId: String) {
        viewModelScope.launch {
            // The session is removed locally before the server is told, so it closes in the UI
            // even if the end request fails. A failure only shows up as a status message or as an
            // auth recovery.
            _state.update {
                it.removeRemoteSession(sessionId).copy(
                    statusMessage = "Ending remote session",
                )
            }
            runCancellableCatching {
                authRepository.authenticatedRequest { token ->
                    controlPlaneClient.endSession(token, sessionId)
                }
            }.onFailure { error ->
                if (!handleOrganizationSelection(error)) {
                    if (!authRepository.hasRecoverableSession()) {
                        applyTokenRecoveryFailure()
                    } else {
                        _state.update { it.copy(statusMessage = error.message ?: "Could not notify the control plane that the session ended") }
                    }
                }
            }
            // Runs after the end request has completed or failed, so the reload is fetched after
            // the server has been asked to end the session.
            refreshSnapshot()
        }
    }

    fun startUnattended(device: Device) {
        // Refused, with no message, while a removal runs or when canStartUnattended rejects the
        // current user.
        if (_state.value.removingDeviceId != null) return
        if (!device.canStartUnattended(_state.value.user)) return
        viewModelScope.launch {
            _state.update { it.copy(loading = true, statusMessage = "Starting unattended session for ${device.displayName}") }
            runCancellableCatching {
                authRepository.authenticatedRequest { token ->
                    controlPlaneClient.startUnattendedSession(token, device.id)
                }
            }.onSuccess { response ->
                val sessionId = response.sessionId
                // A blank session id counts as a failed start: the destination stays where it is
                // and an explanatory status is shown.
                if (sessionId.isBlank()) {
                    _state.update { it.copy(loading = false, statusMessage = "The control plane did not return a session to open") }
                } else {
                    // A blank resolved device id falls back to the requested device, so the opened
                    // session keeps a device id for later wakes.
                    val resolvedDeviceId = response.resolvedDeviceId.ifBlank { device.id }
                    _state.update {
                        it.openRemoteSession(
                            sessionId = sessionId,
                            deviceId = resolvedDeviceId,
                            joinMode = "unattended",
                        ).copy(
                            destination = TechnicianDestination.Sessions,
                            loading = false,
                        )
                    }
                }
            }.onFailure { error ->
                if (!handleOrganizationSelection(error)) {
                    if (!authRepository.hasRecoverableSession()) {
                        applyTokenRecoveryFailure()
                    } else {
                        _state.update {
                            it.copy(loading = false, statusMessage = error.message ?: "Could not start unattended session")
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs a signed-in user with device-management rights, a loaded snapshot that contains the
     * device, and no removal already running. The tenant id must also match across the request,
     * the snapshot's copy of the device, the snapshot's tenant and the user. Any failed check
     * returns silently.
     */
    fun removeDevice(requested: Device) {
        val state = _state.value
        val user = state.user ?: return
        val snapshot = state.snapshot ?: return
        val device = snapshot.devices.firstOrNull { it.id == requested.id } ?: return
        if (
            state.removingDeviceId != null ||
            !user.canManageDevices ||
            requested.tenantId != user.tenantId ||
            device.tenantId != user.tenantId ||
            snapshot.tenant.id != user.tenantId
        ) return
        // The workspace, the client bound to it and the token provider are all fixed before
        // launching. The request therefore targets the workspace that was active when removal was
        // asked for, even if that changes mid-flight.
        val workspace = controlPlaneClient.workspace?.takeIf { it.isNotBlank() } ?: return
        val workspaceControlPlaneClient = controlPlaneClient.forWorkspace(workspace)
        val accessTokenProvider = authRepository.boundAccessTokenProvider()
        // Refreshes that captured the generation earlier are checked against this advanced value.
        // Both refresh functions also return early while removingDeviceId is set.
        val removalGeneration = inventoryGeneration.advance()
        // The marker is set synchronously, before the coroutine starts, so a second request or a
        // refresh sees it at once. Any pending switcher-refresh flag and the loading flag are
        // cleared at the same time.
        _state.update {
            it.copy(
                refreshingSessionSwitcher = false,
                removingDeviceId = device.id,
                loading = false,
                statusMessage = null,
            )
        }
        viewModelScope.launch {
            try {
                val result = runCancellableCatching {
                    // A null token skips the request, and the resulting null response is ignored
                    // below. A failure leaves the snapshot untouched, clears the removing marker
                    // and shows why in a status message, or recovers the organization or sign-in.
                    accessTokenProvider()?.let { token ->
                        workspaceControlPlaneClient.removeDevice(token, device)
                    }
                }

                result.onSuccess { response ->
                    if (response == null) return@onSuccess
                    // This check runs outside the catching block, after a non-null response has
                    // arrived.
                    inventoryGeneration.check(removalGeneration)
                    // The new snapshot is applied only if the user's tenant and the repository's
                    // current workspace still match the captured ones. Otherwise the response is
                    // dropped and the state is left unchanged.
                    _state.update { current ->
                        if (
                            current.user?.tenantId != user.tenantId ||
                            authRepository.currentWorkspace() != workspace
                        ) return@update current
                        current.copy(snapshot = response, statusMessage = "${device.displayName} removed.")
                    }
                }
                result.onFailure { error ->
                    if (handleOrganizationSelection(error)) return@onFailure
                    if (!authRepository.hasRecoverableSession()) {
                        applyTokenRecoveryFailure()
                    } else {
                        // The snapshot keeps its old contents; only the status text changes.
                        _state.update { it.copy(statusMessage = removalFailureMessage(error)) }
                    }
                }
            } finally {
                // The marker is cleared only if no newer generation has been issued and the marker
                // still names this device, so a later removal's marker is left alone. This runs
                // after success, failure and cancellation alike.
                if (inventoryGeneration.isCurrent(removalGeneration)) {
                    _state.update { current ->
                        if (current.removingDeviceId == device.id) {
                            current.copy(removingDeviceId = null)
                        } else {
                            current
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by openSession, which passes endCurrentFirst false, and wakeRemoteSession, which
     * passes true.
     */
    private fun reconnectUnattendedSession(
        currentSessionId: String,
        deviceId: String,
        endCurrentFirst: Boolean,
    ) {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    loading = true,
                    statusMessage = "Waking host agent",
                )
            }
            if (endCurrentFirst) {
                // Ending the old session is best effort. Any failure other than a selection
                // requirement is only logged, and the wake still goes ahead.
                runCancellableCatching {
                    authRepository.authenticatedRequest { token ->
                        controlPlaneClient.endSession(token, currentSessionId)
                    }
                }.onFailure { error ->
                    if (!handleOrganizationSelection(error)) {
                        Log.w(
                            "SoLoTechnicianApp",
                            "Best-effort end before wake failed for sessionId=$currentSessionId",
                            error,
                        )
                    }
                }
            }
            runCancellableCatching {
                authRepository.authenticatedRequest { token ->
                    controlPlaneClient.wakeHostAgent(token, deviceId)
                }
            }.onSuccess { wake ->
                val requestedSessionId = wake.sessionId.ifBlank { currentSessionId }
                val resolvedDeviceId = wake.resolvedDeviceId.ifBlank { deviceId }
                Log.i(
                    "SoLoTechnicianApp",
                    "Wake returned sessionId=$requestedSessionId deviceId=$resolvedDeviceId",
                )
                // reconnect follows endCurrentFirst. The session is made active when this came
                // from openSession, or when the woken session was already active. Example: waking
                // s1 while s2 is shown gives select false, so the view stays on s2 while s1 is
                // reopened in the background.
                _state.update { current ->
                    // The wake may hand back a new session; drop the stale one it replaces.
                    (if (requestedSessionId != currentSessionId) {
                        current.removeRemoteSession(currentSessionId)
                    } else {
                        current
                    }).openRemoteSession(
                        sessionId = requestedSessionId,
                        deviceId = resolvedDeviceId,
                        joinMode = "unattended",
                        reconnect = endCurrentFirst,
                        select = !endCurrentFirst ||
                            current.remoteSessionId == currentSessionId,
                    ).copy(
                        destination = TechnicianDestination.Sessions,
                        loading = false,
                        statusMessage = null,
                    )
                }
            }.onFailure { error ->
                if (!handleOrganizationSelection(error)) {
                    if (!authRepository.hasRecoverableSession()) {
                        applyTokenRecoveryFailure()
                    } else {
                        Log.w(
                            "SoLoTechnicianApp",
                            "Could not wake unattended session sessionId=$currentSessionId deviceId=$deviceId",
                            error,
                        )
                        // If the wake fails, the old session id is reopened under the same
                        // reconnect and select rules. The destination is left unchanged and the
                        // error is reported.
                        _state.update {
                            it.openRemoteSession(
                                sessionId = currentSessionId,
                                deviceId = deviceId,
                                joinMode = "unattended",
                                reconnect = endCurrentFirst,
                                select = !endCurrentFirst ||
                                    it.remoteSessionId == currentSessionId,
                            ).copy(
                                loading = false,
                                statusMessage = error.message
                                    ?: "Could not wake host agent; trying the existing session",
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the repository's provider on each call. Remote-session code outside this view model
     * pairs it with the client returned below.
     */
    fun remoteAccessTokenProvider(): suspend () -> String? = authRepository.boundAccessTokenProvider()

    /**
     * forWorkspace is handed the client's current workspace, which may be null here. removeDevice,
     * by contrast, refuses to run without a non-blank workspace.
     */
    fun remoteControlPlaneClient(): ControlPlaneClient =
        controlPlaneClient.forWorkspace(controlPlaneClient.workspace)

    fun signOut() {
        // In-flight work is cancelled before the repository signs out, so running requests stop
        // before the state is reset.
        viewModelScope.coroutineContext.cancelChildren()
        authRepository.signOut()
        _state.value = TechnicianUiState(
            user = null,
            canRetry = false,
            loading = false,
            statusMessage = "Signed out",
        )
    }

    fun clearMessage() {
        _state.update { it.copy(statusMessage = null) }
    }

    fun retrySessionRecovery() {
        restoreSession()
    }

    private fun restoreSession() {
        viewModelScope.launch {
            // canRetry is read before the restore runs, and loading shows only when there is a
            // session to recover. A null restored user counts as success with nobody signed in, so
            // no dashboard load follows.
            val canRetry = authRepository.hasRecoverableSession()
            _state.update { it.copy(canRetry = canRetry, loading = canRetry, statusMessage = null) }
            runCancellableCatching { authRepository.restoreUser() }
                .onSuccess { restoredUser ->
                    _state.update { it.copy(user = restoredUser, canRetry = false, loading = false) }
                    if (restoredUser != null) refreshSnapshot()
                }
                .onFailure { error ->
                    if (!handleOrganizationSelection(error)) {
                        applyAuthenticationFailure(
                            error.message ?: "Could not reconnect to your saved technician session.",
                        )
                    }
                }
        }
    }

    /**
     * With a recoverable session, the user and snapshot are kept, and retry is offered only when
     * no user is loaded. Without one, the sign-in and snapshot are cleared, and the fixed "Please
     * sign in again" text replaces the given message.
     */
    private fun applyTokenRecoveryFailure(
        message: String = "Could not refresh your session. Check your connection and try again.",
    ) {
        if (authRepository.hasRecoverableSession()) {
            _state.update { state ->
                state.copy(
                    canRetry = state.user == null,
                    loading = false,
                    statusMessage = message,
                )
            }
        } else {
            _state.update {
                it.copy(
                    user = null,
                    snapshot = null,
                    canRetry = false,
                    loading = false,
                    statusMessage = "Please sign in again",
                )
            }
        }
    }

    /**
     * The user is cleared in both branches. With a recoverable session, the snapshot is kept and a
     * retry is offered with the given message. Without one, the snapshot is dropped as well.
     */
    private fun applyAuthenticationFailure(message: String) {
        if (authRepository.hasRecoverableSession()) {
            _state.update {
                it.copy(
                    user = null,
                    canRetry = true,
                    loading = false,
                    statusMessage = message,
                )
            }
        } else {
            _state.update {
                it.copy(
                    user = null,
                    snapshot = null,
                    canRetry = false,
                    loading = false,
                    statusMessage = message,
                )
            }
        }
    }

    override fun onCleared() {
        // Releases the repository when the view model is discarded.
        authRepository.dispose()
    }
}

/** Like runCatching, but lets coroutine cancellation propagate instead of turning it into a failure. */
private suspend inline fun <T> runCancellableCatching(block: () -> T): Result<T> =
    try {
        val value = block()
        // If the coroutine was cancelled while the block still ran to completion, this throws
        // rather than returning a success. The catch below rethrows that through the same check,
        // so callers never act on a result after cancellation.
        coroutineContext.ensureActive()
        Result.success(value)
    } catch (error: Throwable) {
        // This check comes first, so a cancelled coroutine rethrows cancellation even when the
        // block failed with some other error.
        coroutineContext.ensureActive()
        // A CancellationException raised while the job is still active, for example by a callee,
        // is rethrown too and never becomes a Result.failure.
        if (error is CancellationException) throw error
        Result.failure(error)
    }
