/*
 * Another no-argument callback calling the view model's showOrganizations unchanged.
 */
package com.rennelia.solosupport.ui

private class SoLoTechnicianAppShowOrganizations11(
    private val viewModel: SoLoTechnicianViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showOrganizations()
    }
}
