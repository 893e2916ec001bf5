/*
 * A further sign-out callback that forwards each call to signOut.
 */
package com.rennelia.solosupport.ui

private class SoLoTechnicianAppSignOut3(
    private val viewModel: SoLoTechnicianViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.signOut()
    }
}
