package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/**
 * The app's root: the saved appearance, the view model's state, the status snackbar, the automatic
 * update check and the Secure your account prompt around the screen SoLoTechnicianAppContent picks.
 */
@Composable
fun SoLoTechnicianApp(
    viewModel: SoLoTechnicianViewModel,
    onSignIn: () -> Unit,
    onSignInWithCredentials: () -> Unit,
) {
    val appContext = LocalContext.current.applicationContext
    val appearance = remember { mutableStateOf(AppearanceMode.load(appContext)) }
    val uiState = viewModel.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val updates = remember { SoftwareUpdateState() }

    // Snackbars run in this scope: clearing what they show changes the effects' keys below, which
    // would cancel a snackbar shown from the effect itself.
    val snackbarScope = rememberCoroutineScope()

    // Checked once per composition of the app; a found update pops its notice below.
    LaunchedEffect(updates) { updates.check(false) }
    LaunchedEffect(updates.showNotice) {
        if (updates.showNotice) {
            updates.showNotice = false
            snackbarScope.launch { snackbarHostState.showSnackbar(updates.message) }
        }
    }
    // Each status message is shown once, then cleared so it is not shown again on recomposition.
    val statusMessage = uiState.value.statusMessage
    LaunchedEffect(statusMessage) {
        if (statusMessage != null) {
            viewModel.clearMessage()
            snackbarScope.launch { snackbarHostState.showSnackbar(statusMessage) }
        }
    }

    CommandCenterTheme(appearance = appearance.value) {
        // Every screen sits on the palette's background, not the window's.
        Surface(Modifier.fillMaxSize(), color = Cc.colors.bg, contentColor = Cc.colors.text) {
            SoLoTechnicianAppContent(
                viewModel = viewModel,
                snackbarHostState = snackbarHostState,
                appContext = appContext,
                updates = updates,
                uiState = uiState,
                onSignIn = onSignIn,
                onOpenPlayReview = onSignInWithCredentials,
                appearance = appearance,
            )
        }
        if (uiState.value.needsIdentityUpgrade) {
            SecureAccountDialog(
                onOpenSettings = viewModel::openSettingsFromUpgradePrompt,
                onDismiss = viewModel::dismissIdentityUpgradePrompt,
            )
        }
    }
}
