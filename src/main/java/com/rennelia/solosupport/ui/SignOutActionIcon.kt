/*
 * Shows the filled logout icon, with "Sign out" as the content description read by accessibility
 * services.
 */
package com.rennelia.solosupport.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object SignOutActionIcon {
    @Composable
    fun invoke() {
        Icon(Icons.Filled.Logout, contentDescription = "Sign out")
    }
}
