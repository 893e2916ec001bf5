/*
 * Shows the filled refresh icon, with "Refresh" as the content description read by accessibility
 * services.
 */
package com.rennelia.solosupport.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object RefreshActionIcon {
    @Composable
    fun invoke() {
        Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
    }
}
