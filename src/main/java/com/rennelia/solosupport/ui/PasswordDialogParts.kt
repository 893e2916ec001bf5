package com.rennelia.solosupport.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * The forgot-password dialog's confirm slot. A null reply means no answer yet, so it offers the
 * send action; once onSend reports a message, the dialog shows it and only Done is offered, which
 * keeps a second reset mail from going out by accident.
 */
@Composable
internal fun ForgotPasswordConfirmButton(
    onSend: (String, (String?) -> Unit) -> Unit,
    onDismiss: () -> Unit,
    reply: String?,
    busy: Boolean,
    email: String,
    onBusyChange: (Boolean) -> Unit,
    onReply: (String?) -> Unit,
) {
    if (reply == null) {
        // busy is set before onSend so the button disables at once. The callback clears busy and
        // stores the reply.
        TextButton(
            onClick = {
                onBusyChange(true)
                onSend(email) { msg -> onBusyChange(false); onReply(msg) }
            },
            enabled = !busy && email.isNotBlank(),
        ) { ForgotPasswordSendLabel(busy) }
    } else {
        TextButton(onClick = onDismiss) { Text("Done") }
    }
}

@Composable
internal fun ForgotPasswordCancelLabel() {
    Text("Cancel")
}

@Composable
internal fun ForgotPasswordTitle() {
    Text("Reset your password")
}

@Composable
internal fun ForgotPasswordEmailLabel() {
    Text("Email")
}

/** The shared-account action in the password panel; the dialog it opens asks for no old password. */
@Composable
internal fun PrimaryPasswordButtonLabel() {
    Text("Set password")
}

/**
 * The set-password dialog's confirm slot. It takes the whole form like SetPasswordDialogContent,
 * but only done and busy decide what shows: submit() validates the fields and reports errors
 * itself, so the button never disables on a field check and a tap always explains what is wrong.
 */
@Composable
internal fun SetPasswordConfirmButton(
    onDismiss: () -> Unit,
    actions: PasswordActions,
    done: Boolean,
    password: String,
    confirmation: String,
    error: String?,
    needsCode: Boolean,
    code: String,
    busy: Boolean,
    notice: String?,
    onSubmit: () -> Unit,
) {
    // Once done is true, the submit button gives way to Done, which calls onDismiss.
    if (done) {
        TextButton(onClick = onDismiss) { Text("Done") }
    } else {
        TextButton(onClick = onSubmit, enabled = !busy) { SetPasswordButtonLabel(busy) }
    }
}

@Composable
internal fun SetPasswordCancelLabel() {
    Text("Cancel")
}

@Composable
internal fun ConfirmationCodeLabel() {
    Text("Confirmation code")
}

@Composable
internal fun ResendCodeLabel() {
    Text("Resend code")
}

@Composable
internal fun SecureAccountOpenSettingsLabel() {
    Text("Open settings")
}

@Composable
internal fun SecureAccountLaterLabel() {
    Text("Later")
}

@Composable
internal fun SecureAccountTitle() {
    Text("Secure your account")
}

/** Names where the action lives, because the prompt itself only opens Settings. */
@Composable
internal fun SecureAccountText() {
    Text(
        "You signed in with a Contoso Desk-only password. Open Settings and choose Secure your account to link a shared Contoso account, so you can set or reset its password.",
    )
}
