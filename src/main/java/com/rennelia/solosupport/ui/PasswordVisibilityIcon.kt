package com.rennelia.solosupport.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordVisibilityIcon(visible: MutableState<Boolean>) {
    // The icon shows what a tap will do: VisibilityOff while the password is visible. The
    // description follows the same rule for screen readers.
    Icon(
        if (visible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = if (visible.value) "Hide password" else "Show password",
    )
}
