/*
 * Compose screens for password management: a password text field with a show/hide toggle, a dialog
 * that asks for a reset email, a settings panel that either opens a set-password dialog or starts
 * an identity upgrade, and a dialog that points the user to settings. Each screen keeps its own UI
 * state in remembered mutable state and reaches the outside only through callbacks. Asynchronous
 * work is handed a completion lambda, and when that lambda runs, the screen writes the outcome
 * into state to trigger recomposition. SetPasswordDialog steps through local validation,
 * submission and, when the backend asks for reauthentication, a confirmation-code mode that must
 * be entered before the next submit.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.rennelia.solosupport.auth.PasswordChangeResult
import com.rennelia.solosupport.auth.validateNewPassword

/**
 * The caller owns the text, and only visibility is held here. onDone runs only through the
 * keyboard's Done action, so it has effect only when imeAction is Done; with the default Next it
 * is never called.
 */
@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean = true,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {},
    supportingText: String? = null,
) {
    // Visibility belongs to this field instance and starts hidden whenever the field enters
    // composition, so a reopened dialog masks the password again.
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        supportingText = supportingText?.let { text -> { Text(text) } },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions =
            KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Password,
                imeAction = imeAction,
            ),
        keyboardActions =
            KeyboardActions(
                onDone = { onDone() },
            ),
        singleLine = true,
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The icon is driven by the same flag that picks the visual transformation, so the
                // icon and the masking always agree.
                PasswordVisibilityIcon(visible)
            }
        },
    )
}

/**
 * onSend gets the typed email and a completion lambda whose String? argument is written into reply
 * by the confirm button through onReply, together with onBusyChange; what the button does with
 * busy and reply is decided there.
 */
@Composable
fun ForgotPasswordDialog(
    initialEmail: String,
    onSend: (String, (String?) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so initialEmail seeds the field only on first composition; a later
    // change to initialEmail is ignored while the dialog stays open.
    var email by remember { mutableStateOf(initialEmail) }
    var busy by remember { mutableStateOf(false) }
    // While reply is null, the email stays editable and Cancel is offered; once it is set, the
    // dialog switches to showing the message.
    var reply by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ForgotPasswordConfirmButton(
                onSend = onSend,
                onDismiss = onDismiss,
                reply = reply,
                busy = busy,
                email = email,
                onBusyChange = { busy = it },
                onReply = { reply = it },
            )
        },
        dismissButton = {
            if (reply == null) {
                // Cancel disappears once a reply exists, leaving only the confirm slot to close
                // the dialog.
                TextButton(onClick = onDismiss) { ForgotPasswordCancelLabel() }
            }
        },
        title = { ForgotPasswordTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("We will email a link to set a new password for your Contoso account.")
                // The field is locked while a send is in flight and after any reply, so the shown
                // message always matches the address that was sent.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && reply == null,
                    label = { ForgotPasswordEmailLabel() },
                    keyboardOptions =
                        KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Done,
                        ),
                    singleLine = true,
                )
                // The message uses the secondary text colour whether it reports success or
                // failure, because the dialog cannot tell them apart from a plain String.
                reply?.let {
                    Text(it, color = Cc.colors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

/**
 * Which branch shows depends only on actions.usesSharedAccount: shared accounts open
 * SetPasswordDialog, and others can only start the identity upgrade.
 */
@Composable
fun PasswordPanel(actions: PasswordActions) {
    val cc = Cc.colors
    // Because the dialog's state lives inside SetPasswordDialog, setting dialogOpen to false drops
    // that state from composition, and reopening starts with empty fields.
    var dialogOpen by remember { mutableStateOf(false) }
    var upgrading by remember { mutableStateOf(false) }
    var upgradeReply by remember { mutableStateOf<String?>(null) }

    CcPanel(title = "Password") {
        if (actions.usesSharedAccount) {
            Text(
                "Set a password to sign in with your email as well as Google. You do not need your current password.",
                color = cc.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            Button(
                onClick = { dialogOpen = true },
                modifier = Modifier.fillMaxWidth().height(ccButtonHeight),
                shape = ccButtonShape,
                colors = ccPrimaryButtonColors(),
            ) {
                PrimaryPasswordButtonLabel()
            }
        } else {
            Text(
                "You signed in with a Contoso Desk-only password. Secure your account with a shared Contoso account to set or reset its password.",
                color = cc.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // upgrading disables this button from the click until onUpgradeIdentity calls back,
            // which blocks duplicate upgrade requests.
            OutlinedButton(
                onClick = {
                    upgrading = true
                    actions.onUpgradeIdentity {
                        upgrading = false
                        // A null reply clears any earlier message, and a non-null one is shown
                        // under the button.
                        upgradeReply = it
                    }
                },
                modifier = Modifier.fillMaxWidth().height(ccButtonHeight),
                enabled = !upgrading,
                shape = ccButtonShape,
                border = ccOutlineBorder(),
                colors = ccOutlineButtonColors(),
            ) {
                PasswordPanelButtonLabel(upgrading)
            }
            upgradeReply?.let {
                Text(it, color = cc.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // The dialog is composed after the panel rather than inside it, so it does not depend on the
    // panel's layout.
    if (dialogOpen) {
        SetPasswordDialog(actions = actions, onDismiss = { dialogOpen = false })
    }
}

@Composable
private fun SetPasswordDialog(
    actions: PasswordActions,
    onDismiss: () -> Unit,
) {
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // needsCode becomes true on the first reauthentication request and is never reset in this
    // dialog, so the password fields stay locked and each later submit must carry a code.
    var needsCode by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }

    // The completion argument is null on success and an error message otherwise. Busy is cleared
    // on both paths so the controls unlock again.
    fun requestCode() {
        busy = true
        error = null
        actions.onRequestCode {
            busy = false
            if (it == null) {
                notice = "We emailed you a confirmation code. Enter it below."
            } else {
                error = it
            }
        }
    }

    // The checks run in order: password rules, then code presence, then the call. For example, a
    // valid password with needsCode true and code "  " sets the code error and never calls
    // onChangePassword.
    fun submit() {
        validateNewPassword(password, confirmation)?.let {
            error = it
            return
        }
        if (needsCode && code.isBlank()) {
            error = "Enter the confirmation code from your email."
            return
        }
        busy = true
        error = null
        // takeIf sends null as the code until code mode is active, even if code holds text.
        actions.onChangePassword(password, code.takeIf { needsCode }) { result ->
            busy = false
            when (result) {
                PasswordChangeResult.Updated -> done = true
                // The first reauthentication switches to code mode and immediately requests a
                // code. A second one while already in code mode is treated as an expired code and
                // does not send a new request.
                PasswordChangeResult.ReauthenticationNeeded ->
                    if (needsCode) error = "That code has expired. Request a new one."
                    else {
                        needsCode = true
                        requestCode()
                    }
                PasswordChangeResult.IdentityUpgradeRequired ->
                    error = "This sign-in uses a Contoso Desk-only password. Use Secure your account first."
                is PasswordChangeResult.Failed -> error = result.message
            }
        }
    }

    // A tap outside or a back press is ignored while busy, so a pending callback cannot write into
    // a dialog that has left composition.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            SetPasswordConfirmButton(
                onDismiss = onDismiss,
                actions = actions,
                done = done,
                password = password,
                confirmation = confirmation,
                error = error,
                needsCode = needsCode,
                code = code,
                busy = busy,
                notice = notice,
                onSubmit = { submit() },
            )
        },
        dismissButton = {
            if (!done) TextButton(onClick = onDismiss, enabled = !busy) { SetPasswordCancelLabel() }
        },
        title = { Text(if (done) "Password saved" else "Set a password") },
        text = {
            if (done) {
                Text("You can now sign in with your email and this password on every Contoso app.")
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both password fields are frozen in code mode, so the code is always
                    // submitted with the same password that triggered the reauthentication.
                    PasswordField(
                        value = password,
                        onValueChange = { password = it },
                        label = "New password",
                        supportingText = "12 to 72 characters",
                        enabled = !busy && !needsCode,
                    )
                    PasswordField(
                        value = confirmation,
                        onValueChange = { confirmation = it },
                        label = "Confirm password",
                        enabled = !busy && !needsCode,
                        imeAction = ImeAction.Done,
                        onDone = { if (!busy) submit() },
                    )
                    if (needsCode) {
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                            label = { ConfirmationCodeLabel() },
                            keyboardOptions =
                                KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Done,
                                ),
                            singleLine = true,
                        )
                        // Resending goes through requestCode, which clears the current error and
                        // shows the notice again on success.
                        TextButton(onClick = { requestCode() }, enabled = !busy) {
                            ResendCodeLabel()
                        }
                    }
                    // notice is never cleared here, so it can appear together with a later error.
                    notice?.let {
                        Text(it, color = Cc.colors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
    )
}

/**
 * This dialog holds no state; a tap outside or a back press behaves the same as the "later"
 * button.
 */
@Composable
fun SecureAccountDialog(
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onOpenSettings) {
                SecureAccountOpenSettingsLabel()
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { SecureAccountLaterLabel() }
        },
        title = { SecureAccountTitle() },
        text = {
            SecureAccountText()
        },
    )
}
