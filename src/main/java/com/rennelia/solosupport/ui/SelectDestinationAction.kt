/*
 * Passes a chosen technician destination to the view model's select method as a callback.
 */
package com.rennelia.solosupport.ui

private class SelectDestinationAction(
    private val viewModel: SoLoTechnicianViewModel
) : (TechnicianDestination) -> Unit {
    override fun invoke(destination: TechnicianDestination) {
        viewModel.select(destination)
    }
}
