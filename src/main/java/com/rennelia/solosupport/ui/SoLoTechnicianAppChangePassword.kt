package com.rennelia.solosupport.ui

import com.rennelia.solosupport.auth.PasswordChangeResult

private class SoLoTechnicianAppChangePassword(
    private val viewModel: SoLoTechnicianViewModel,
) : (String, String?, (PasswordChangeResult) -> Unit) -> Unit {
    /**
     * The second string may be null; the result arrives through the callback rather than a return
     * value.
     */
    override fun invoke(value: String, second: String?, callback: (PasswordChangeResult) -> Unit) {
        viewModel.changePassword(value, second, callback)
    }
}
