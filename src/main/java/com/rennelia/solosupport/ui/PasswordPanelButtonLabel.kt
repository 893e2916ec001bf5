/*
 * Labels the account-securing button, showing a sending wording while an upgrade request is under
 * way.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PasswordPanelButtonLabel(upgrading: Boolean) {
    Text(if (upgrading) "Sending..." else "Secure your account")
}
