/*
 * Holds one organization invitation as a kotlinx serializable data class, with expiresAt kept as a
 * raw string.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationInvitation(
    val id: String,
    val tenantId: String,
    val name: String,
    val slug: String,
    val email: String,
    val role: String,
    val expiresAt: String
)
