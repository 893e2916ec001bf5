package com.rennelia.solosupport.auth

/** The tokens and ownership state adopted from a successful password sign-in. */
data class PasswordSignInResult(
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Long,
    val refreshOwner: SessionRefreshOwner,
    val needsIdentityUpgrade: Boolean,
)
