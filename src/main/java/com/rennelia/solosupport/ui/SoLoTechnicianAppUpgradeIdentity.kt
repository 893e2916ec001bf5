/*
 * Starts an identity upgrade on the view model; the nullable string result returns through the
 * callback.
 */
package com.rennelia.solosupport.ui

private class SoLoTechnicianAppUpgradeIdentity(
    private val viewModel: SoLoTechnicianViewModel,
) : ((String?) -> Unit) -> Unit {
    override fun invoke(callback: (String?) -> Unit) {
        viewModel.upgradeIdentity(callback)
    }
}
