/*
 * Sets the password with a nonce and passes the outcome to a callback, turning non-cancellation
 * errors into a Failed result with a fallback message.
 */
package com.rennelia.solosupport.ui

import com.rennelia.solosupport.auth.PasswordChangeResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun SoLoTechnicianViewModel.changePassword(password: String, nonce: String, onResult: (PasswordChangeResult) -> Unit) {
    val result = try {
        authRepository.setPassword(password, nonce).also {
            currentCoroutineContext().ensureActive()
        }
    } catch (error: Throwable) {
        // A cancelled coroutine rethrows here instead of reporting the error as Failed.
        currentCoroutineContext().ensureActive()
        if (error is CancellationException) throw error
        PasswordChangeResult.Failed(error.message ?: "The password could not be updated.")
    }
    onResult(result)
}
