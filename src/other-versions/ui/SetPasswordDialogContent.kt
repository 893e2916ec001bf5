/*
 * Chooses the dialog's action button from shared state: once done is set, only a dismissing Done
 * button shows; before that, a save button passes every form state to submitSetPassword and stays
 * disabled while busy is true.
 */
package com.rennelia.solosupport.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SetPasswordDialogContent(
    onDismiss: () -> Unit,
    actions: PasswordActions,
    done: MutableState<Boolean>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    error: MutableState<String?>,
    needsCode: MutableState<Boolean>,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
) {
    // Done is checked first, so a finished dialog offers no further submit.
    if (done.value) {
        TextButton(onClick = onDismiss) { Text("Done") }
    } else {
        TextButton(
            onClick = {
                submitSetPassword(actions, password, confirmation, error, needsCode, code,
                    busy, done, notice)
            },
            enabled = !busy.value,
        ) { SetPasswordButtonLabel(busy) }
    }
}
