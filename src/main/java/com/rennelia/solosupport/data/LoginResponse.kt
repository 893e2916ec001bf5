package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

/**
 * Tokens, expiry and user have no defaults, so decoding fails without them.
 */
@Serializable
data class LoginResponse(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long,
    val user: AuthContext,
    // Optional; null when absent from the response.
    val loginPath: String? = null,
    val needsIdentityUpgrade: Boolean? = null
)
