/*
 * Holds one technician account record for kotlinx serialization.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding accept input missing any field.
 */
@Serializable
data class TechnicianUser(
    val id: String = "",
    val tenantId: String = "",
    val name: String = "",
    val email: String = "",
    val role: String = "",
    val status: String = "",
    val activeSessions: Int = 0,
    val createdAt: String = ""
)
