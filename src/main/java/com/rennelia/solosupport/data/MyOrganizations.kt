/*
 * Serializable memberships, invitations and create flag; missing fields decode as empty lists or
 * false.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

@Serializable
data class MyOrganizations(
    val memberships: List<OrganizationMembership> = emptyList(),
    val invitations: List<OrganizationInvitation> = emptyList(),
    val canCreate: Boolean = false,
)
