/*
 * Labels the save button, switching to a saving wording while the password request runs.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SetPasswordButtonLabel(busy: Boolean) {
    Text(if (busy) "Saving..." else "Save password")
}
