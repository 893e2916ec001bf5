/*
 * No-argument callback that signs the user out through the view model.
 */
package com.rennelia.solosupport.ui

private class SoLoTechnicianAppSignOut(
    private val viewModel: SoLoTechnicianViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.signOut()
    }
}
