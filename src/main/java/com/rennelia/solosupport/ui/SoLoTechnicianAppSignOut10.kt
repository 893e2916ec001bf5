/*
 * Identical sign-out callback; each call goes to the view model's signOut.
 */
package com.rennelia.solosupport.ui

private class SoLoTechnicianAppSignOut10(
    private val viewModel: SoLoTechnicianViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.signOut()
    }
}
