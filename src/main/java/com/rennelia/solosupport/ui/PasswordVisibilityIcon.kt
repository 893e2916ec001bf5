/*
 * Draws the password field's visibility toggle, whose image and accessibility description name the
 * action a tap would take, so a visible password shows the hide icon.
 */
package com.rennelia.solosupport.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun PasswordVisibilityIcon(visible: Boolean) {
    Icon(
        if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = if (visible) "Hide password" else "Show password",
    )
}
