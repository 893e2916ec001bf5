/*
 * Turns the view model's retrySessionRecovery call into a no-argument callback.
 */
package com.rennelia.solosupport.ui

private class RetrySessionRecoveryAction(
    private val viewModel: SoLoTechnicianViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.retrySessionRecovery()
    }
}
