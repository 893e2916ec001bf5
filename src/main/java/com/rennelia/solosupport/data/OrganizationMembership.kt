/*
 * Represents one organization membership as a kotlinx serializable data class.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationMembership(
    val id: String,
    val tenantId: String,
    val name: String,
    val slug: String,
    val role: String,
    val status: String,
    val accountType: String = "business"
)
