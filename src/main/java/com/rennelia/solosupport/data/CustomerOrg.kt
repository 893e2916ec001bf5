/*
 * Holds one customer organization record as a serializable data class.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

/**
 * Because every field has a default, decoding still succeeds when any field is missing from the
 * input.
 */
@Serializable
data class CustomerOrg(
    val id: String = "",
    val tenantId: String = "",
    val name: String = "",
    val industry: String = "",
    val primaryContact: String = "",
    val deviceCount: Int = 0,
    val createdAt: String = ""
)
