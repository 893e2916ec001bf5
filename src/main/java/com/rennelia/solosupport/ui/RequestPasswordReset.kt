/*
 * Requests a password reset and reports text either way: fixed text on success, text mapped from
 * the error on failure, with cancellation rethrown.
 */
package com.rennelia.solosupport.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun SoLoTechnicianViewModel.requestPasswordReset(email: String, onResult: (String) -> Unit) {
    // The success text doesn't depend on the email, so it doesn't confirm that an account exists.
    onResult(
        runCatching { authRepository.requestPasswordReset(email); currentCoroutineContext().ensureActive() }
            .fold(
                onSuccess = { "If an account uses that email, a reset link is on its way. Set a new password from the link, then sign in here." },
                onFailure = { currentCoroutineContext().ensureActive(); if (it is CancellationException) throw it; passwordEmailFailureMessage(it) },
            )
    )
}
