/*
 * Token refresh reply; only refreshToken may be omitted, while accessToken and expiresIn are
 * required.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshResponse(
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresIn: Long,
)
