/*
 * Callback forwarding a new organization's name and slug, in that order, to the view model.
 */
package com.rennelia.solosupport.ui

private class SoLoTechnicianAppOrganizationCreate(
    private val viewModel: SoLoTechnicianViewModel,
) : (String, String) -> Unit {
    override fun invoke(name: String, slug: String) {
        viewModel.createOrganization(name, slug)
    }
}
