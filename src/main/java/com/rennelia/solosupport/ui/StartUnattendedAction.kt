/*
 * Passes a device to the view model's startUnattended method as a single-argument callback.
 */
package com.rennelia.solosupport.ui

import com.rennelia.solosupport.data.Device

private class StartUnattendedAction(
    private val viewModel: SoLoTechnicianViewModel
) : (Device) -> Unit {
    override fun invoke(device: Device) {
        viewModel.startUnattended(device)
    }
}
