package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

/**
 * A support request record. Every field has a default, so missing fields
 * are allowed when decoding.
 */
@Serializable
data class SupportRequest(
    val id: String = "",
    val tenantId: String = "",
    val customerOrgId: String = "",
    val requesterName: String = "",
    val requesterEmail: String = "",
    val issueSummary: String = "",
    val priority: String = "standard",
    val state: String = "",
    val sessionCode: String = "",
    val createdAt: String = "",
    val requestedPlatform: String = "",
)
