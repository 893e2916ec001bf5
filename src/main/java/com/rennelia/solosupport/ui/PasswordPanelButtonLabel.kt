package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PasswordPanelButtonLabel(upgrading: MutableState<Boolean>) {
    // The label switches to "Sending..." while upgrading is true.
    Text(if (upgrading.value) "Sending..." else "Secure your account")
}
