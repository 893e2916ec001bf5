package com.rennelia.solosupport.auth

/**
 * Only a refresh_token grant rejected with 400, 401 or 403 ends the session; e.g. a 500 on refresh
 * or a 401 on another grant stays TRANSIENT.
 */
internal fun classifyAuthFailure(grantType: String, statusCode: Int): AuthFailureKind =
    if (grantType == "refresh_token" && statusCode in setOf(400, 401, 403)) {
        AuthFailureKind.TERMINAL_SESSION
    } else {
        AuthFailureKind.TRANSIENT
    }

// Reuse the stored token only if it stays valid for at least another minute.
internal fun shouldReuseStoredAccessToken(
    storedAccessToken: String?,
    expiresAtEpochMs: Long,
    rejectedAccessToken: String?,
    nowEpochMs: Long = System.currentTimeMillis(),
): Boolean = !storedAccessToken.isNullOrBlank() &&
    storedAccessToken != rejectedAccessToken &&
    expiresAtEpochMs > nowEpochMs + 60_000L
