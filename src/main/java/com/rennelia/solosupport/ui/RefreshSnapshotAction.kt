/*
 * Turns the view model's refreshSnapshot call into a no-argument callback.
 */
package com.rennelia.solosupport.ui

private class RefreshSnapshotAction(
    private val viewModel: SoLoTechnicianViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshSnapshot()
    }
}
