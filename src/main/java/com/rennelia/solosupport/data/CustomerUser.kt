/*
 * A serializable customer user record with all-string fields.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding.
 */
@Serializable
data class CustomerUser(
    val id: String = "",
    val customerOrgId: String = "",
    val name: String = "",
    val email: String = "",
    val status: String = "",
    val createdAt: String = ""
)
