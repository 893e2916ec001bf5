/*
 * Picks the one top-level screen to show from a single snapshot of the technician UI state and
 * wires that screen's callbacks to view-model methods. The when branches are tested in order, so
 * an organization list wins over everything, then a missing user (recovery or sign-in), then an
 * open remote session, and otherwise the main shell. One SnackbarHostState is shared by all
 * branches: the picker and sign-in screens host it here, while the workspace and shell receive it.
 * Appearance changes flow back through the caller's MutableState and are also persisted.
 */
package com.rennelia.solosupport.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun SoLoTechnicianAppContent(
    viewModel: SoLoTechnicianViewModel,
    snackbarHostState: SnackbarHostState,
    appContext: Context,
    updates: SoftwareUpdateState,
    uiState: State<TechnicianUiState>,
    onSignIn: () -> Unit,
    onOpenPlayReview: () -> Unit,
    appearance: MutableState<AppearanceMode>
) {
    // Reading uiState.value during composition makes this function recompose whenever the state
    // object changes, and every branch below works from this one snapshot.
    val state = uiState.value
    val remoteSessionId = state.remoteSessionId
    when {
        // Checked first, so the picker appears even when the user is null or a remote session id
        // is set.
        state.organizations != null -> {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                OrganizationPickerScreen(
                    data = state.organizations,
                    loading = state.loading,
                    onSelect = viewModel::selectOrganization,
                    onAccept = viewModel::acceptInvitation,
                    onCreate = viewModel::createOrganization,
                    onRefresh = viewModel::showOrganizations,
                    onSignOut = viewModel::signOut,
                )
                // Declared after the picker inside the Box, so it draws on top of it. Safe-drawing
                // insets keep messages clear of system bars and cutouts.
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                )
            }
        }
        // With no organization list, a null user plus canRetry shows recovery. For example, user
        // null and canRetry true gives recovery, while canRetry false falls through to sign-in.
        state.user == null && state.canRetry -> {
            SessionRecoveryScreen(
                loading = state.loading,
                onRetry = viewModel::retrySessionRecovery,
                onSignOut = viewModel::signOut
            )
        }
        state.user == null -> {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                SignInScreen(
                    loading = state.loading,
                    error = state.errorMessage,
                    updates = updates,
                    onSignIn = onSignIn,
                    onPasswordSignIn = { email, password ->
                        viewModel.signInWithCredentials(email, password)
                    },
                    onForgotPassword = viewModel::requestPasswordReset,
                    onOpenPlayReview = onOpenPlayReview
                )
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                )
            }
        }
        // From here on the user is non-null. A set remoteSessionId replaces the shell entirely and
        // hands the workspace the whole view model.
        remoteSessionId != null -> {
            RemoteSessionWorkspace(
                state = state,
                viewModel = viewModel,
                snackbarHostState = snackbarHostState
            )
        }
        else -> {
            // Reached only with a signed-in user, no organization list and no remote session.
            // onAppearance first updates the shared state so the UI changes at once, then persists
            // the mode through the application context.
            TechnicianShell(
                state = state,
                snackbarHostState = snackbarHostState,
                appearance = appearance.value,
                onAppearance = { mode ->
                    appearance.value = mode
                    AppearanceMode.save(appContext, mode)
                },
                onSelect = viewModel::select,
                onRefresh = viewModel::refreshSnapshot,
                onStartUnattended = viewModel::startUnattended,
                onRemoveDevice = viewModel::removeDevice,
                onOpenSession = viewModel::openSession,
                updates = updates,
                onOrganizations = viewModel::showOrganizations,
                onSignOut = viewModel::signOut,
                password = PasswordActions(
                    // Re-evaluated only when the signed-in user changes.
                    usesSharedAccount = remember(state.user) { viewModel.usesSharedAccount() },
                    onChangePassword = viewModel::changePassword,
                    onRequestCode = viewModel::requestPasswordCode,
                    onUpgradeIdentity = viewModel::upgradeIdentity,
                )
            )
        }
    }
}
