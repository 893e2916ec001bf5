/*
 * Serializable sign-in identity with a default on every field so absent keys still decode, plus a
 * derived technician check.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthContext(
    val tokenId: String = "",
    val subjectKind: String = "",
    val subjectId: String = "",
    val tenantId: String = "",
    val role: String = "",
    val name: String = "",
    val email: String? = null,
    val customerOrgId: String? = null,
    val label: String = "",
    val issuedAt: String = "",
) {
    /**
     * True only for technician subjects whose role is neither viewer nor customer; technician with
     * role viewer gives false.
     */
    val isTechnician: Boolean
        get() = subjectKind == "technician" && role !in setOf("viewer", "customer")
}
