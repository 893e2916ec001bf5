/*
 * Bundles password-change, code-request and identity-upgrade callbacks, each reporting completion
 * through its own callback argument.
 */
package com.rennelia.solosupport.ui

import com.rennelia.solosupport.auth.PasswordChangeResult

data class PasswordActions(
    val usesSharedAccount: Boolean,
    val onChangePassword: (password: String, nonce: String?, onDone: (PasswordChangeResult) -> Unit) -> Unit,
    val onRequestCode: ((String?) -> Unit) -> Unit,
    val onUpgradeIdentity: ((String?) -> Unit) -> Unit,
)
