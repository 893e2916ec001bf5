/*
 * Holds one tenant's record as a serializable data class in which every field defaults to empty or
 * zero.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization can decode input that omits any of
 * these fields.
 */
@Serializable
data class Tenant(
    val id: String = "",
    val name: String = "",
    val slug: String = "",
    val planTier: String = "",
    val region: String = "",
    val technicianSeats: Int = 0,
    val createdAt: String = "",
)
