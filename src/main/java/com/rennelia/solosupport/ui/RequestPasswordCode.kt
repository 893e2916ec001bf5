/*
 * Asks the auth repository to start password reauthentication, then reports null on success or a
 * failure message; cancellation is rethrown, not reported.
 */
package com.rennelia.solosupport.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun SoLoTechnicianViewModel.requestPasswordCode(onResult: (String?) -> Unit) {
    onResult(
        runCatching { authRepository.requestPasswordReauthentication(); currentCoroutineContext().ensureActive() }
            .onFailure { currentCoroutineContext().ensureActive(); if (it is CancellationException) throw it }
            .exceptionOrNull()?.let(::passwordEmailFailureMessage)
    )
}
