/*
 * Models one remote support session that kotlinx.serialization can decode even when keys are
 * missing, since every field has a default, and derives from its status whether a remote view may
 * open.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val id: String = "",
    val tenantId: String = "",
    val customerOrgId: String = "",
    val deviceId: String = "",
    val supportRequestId: String? = null,
    val technicianId: String = "",
    val status: String = "",
    val startedAt: String? = null,
    val endedAt: String? = null,
    val joinMode: String = "",
    val sessionCode: String? = null,
    val capabilities: List<String> = emptyList(),
) {
    /**
     * True only for an exact, case-sensitive match with one of these five statuses, so the empty
     * default status gives false.
     */
    val canOpenRemote: Boolean
        get() = status in setOf(
            "requested",
            "queued",
            "connecting",
            "active",
            "restarting",
        )
}
