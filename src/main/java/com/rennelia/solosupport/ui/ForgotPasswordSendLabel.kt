package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Shows "Sending..." while busy is true, so the label follows the pending request.
 */
@Composable
internal fun RowScope.ForgotPasswordSendLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Sending..." else "Send reset link")
}
