/*
 * A second no-argument callback that also calls the view model's signOut.
 */
package com.rennelia.solosupport.ui

private class SignOutAltAction(
    private val viewModel: SoLoTechnicianViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.signOut()
    }
}
