package com.rennelia.solosupport.ui

import com.rennelia.solosupport.auth.PasswordChangeResult

private class SoLoTechnicianAppChangePassword(
    private val viewModel: SoLoTechnicianViewModel,
) : (String, String?, (PasswordChangeResult) -> Unit) -> Unit {
    /**
     * The nonce may be null; the result arrives through the callback rather than a return
     * value.
     */
    override fun invoke(password: String, nonce: String?, callback: (PasswordChangeResult) -> Unit) {
        viewModel.changePassword(password, nonce, callback)
    }
}
