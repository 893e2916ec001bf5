/*
 * An auth error with a failure kind, TRANSIENT unless the caller says otherwise.
 */
package com.rennelia.solosupport.auth

class AuthException(
    message: String,
    val kind: AuthFailureKind = AuthFailureKind.TRANSIENT,
) : Exception(message)
