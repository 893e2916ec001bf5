/*
 * Turns the view model's signOut call into a no-argument callback.
 */
package com.rennelia.solosupport.ui

private class SignOutAction(
    private val viewModel: SoLoTechnicianViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.signOut()
    }
}
