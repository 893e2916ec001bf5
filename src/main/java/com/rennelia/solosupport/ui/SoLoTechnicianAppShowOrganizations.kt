/*
 * No-argument callback that makes the view model show the organizations.
 */
package com.rennelia.solosupport.ui

private class SoLoTechnicianAppShowOrganizations(
    private val viewModel: SoLoTechnicianViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showOrganizations()
    }
}
