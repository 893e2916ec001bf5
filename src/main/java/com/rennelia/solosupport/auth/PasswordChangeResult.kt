package com.rennelia.solosupport.auth

/** The outcome of setting a password, as the password dialog shows it. */
sealed class PasswordChangeResult {
    data object Updated : PasswordChangeResult()

    /** The server wants the emailed confirmation code before it saves the password. */
    data object ReauthenticationNeeded : PasswordChangeResult()

    /** A legacy account must secure its identity before it can have a password. */
    data object IdentityUpgradeRequired : PasswordChangeResult()

    data class Failed(val message: String) : PasswordChangeResult()
}
