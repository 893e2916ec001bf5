/*
 * Labels the send button, switching to a progress wording while a reset request is in flight.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ForgotPasswordSendLabel(busy: Boolean) {
    Text(if (busy) "Sending..." else "Send reset link")
}
