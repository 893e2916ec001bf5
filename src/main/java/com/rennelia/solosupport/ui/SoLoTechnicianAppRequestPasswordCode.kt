/*
 * Requests a password code from the view model; the nullable result arrives through the given
 * callback.
 */
package com.rennelia.solosupport.ui

private class SoLoTechnicianAppRequestPasswordCode(
    private val viewModel: SoLoTechnicianViewModel,
) : ((String?) -> Unit) -> Unit {
    override fun invoke(callback: (String?) -> Unit) {
        viewModel.requestPasswordCode(callback)
    }
}
