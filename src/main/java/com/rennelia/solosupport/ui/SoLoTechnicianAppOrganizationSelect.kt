/*
 * Callback that asks the view model to select the organization with this slug.
 */
package com.rennelia.solosupport.ui

private class SoLoTechnicianAppOrganizationSelect(
    private val viewModel: SoLoTechnicianViewModel,
) : (String) -> Unit {
    override fun invoke(slug: String) {
        viewModel.selectOrganization(slug)
    }
}
