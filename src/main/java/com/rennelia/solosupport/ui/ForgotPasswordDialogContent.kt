/*
 * Draws the reset dialog's action button: it sends the entered email and stays busy until onSend
 * hands back a message, then it offers Done.
 */
package com.rennelia.solosupport.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ForgotPasswordDialogContent(
    onSend: (String, (String) -> Unit) -> Unit,
    onDismiss: () -> Unit,
    reply: MutableState<String?>,
    busy: MutableState<Boolean>,
    email: MutableState<String>,
) {
    // A null reply means no answer yet; once a message arrives, the send button is gone.
    if (reply.value == null) {
        TextButton(
            onClick = {
                busy.value = true
                onSend(email.value) { msg -> busy.value = false; reply.value = msg }
            },
            enabled = !busy.value && email.value.isNotBlank(),
        ) { ForgotPasswordSendLabel(busy.value) }
    } else {
        TextButton(onClick = onDismiss) { Text("Done") }
    }
}
