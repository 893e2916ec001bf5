/*
 * Requests an identity upgrade through the view model's auth repository and passes exactly one
 * message to the callback. Cancellation propagates, success becomes the sent message, and failures
 * are worded by their control-plane error code.
 */
package com.rennelia.solosupport.ui

import com.rennelia.solosupport.auth.identityUpgradeSentMessage
import com.rennelia.solosupport.data.ControlPlaneException
import com.rennelia.solosupport.data.errorCode
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

/**
 * Requests an identity upgrade and maps the outcome to a user-facing message.
 */
internal class UpgradeIdentityHandler(
    private val model: SoLoTechnicianViewModel,
    private val onResult: (String) -> Unit,
) {
    suspend fun run() {
        // Like runCatching, but cancellation is never turned into a failure result.
        val result = try {
            val value = model.authRepository.upgradeIdentity()
            // If the coroutine was cancelled while the call ran, this throws, so no success
            // message is delivered.
            coroutineContext.ensureActive()
            Result.success(value)
        } catch (e: Throwable) {
            // Checked before the type test, so any failure raised after cancellation rethrows the
            // cancellation instead of becoming an error message.
            coroutineContext.ensureActive()
            if (e is CancellationException) throw e
            Result.failure(e)
        }
        // A failure that is not a ControlPlaneException gives a null code and falls through to the
        // view model's generic failure text.
        val message = result
            .fold(
                onSuccess = { identityUpgradeSentMessage(it) },
                onFailure = {
                    when ((it as? ControlPlaneException)?.errorCode) {
                        "upgrade_unavailable" -> "Shared accounts are not available right now. Try again later."
                        "already_upgraded" -> "This sign-in already uses a shared RenneLia account."
                        "rate_limited" -> "Too many requests. Try again in an hour."
                        else -> model.passwordEmailFailureMessage(it)
                    }
                },
            )
        onResult(message)
    }
}
