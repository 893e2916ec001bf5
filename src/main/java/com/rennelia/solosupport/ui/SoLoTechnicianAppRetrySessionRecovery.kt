/*
 * No-argument callback that asks the view model to retry session recovery.
 */
package com.rennelia.solosupport.ui

private class SoLoTechnicianAppRetrySessionRecovery(
    private val viewModel: SoLoTechnicianViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retrySessionRecovery()
    }
}
