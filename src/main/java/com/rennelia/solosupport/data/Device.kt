/*
 * Holds one serializable device record with defaults for every property, plus a display name
 * derived from the label, hostname or name.
 */
package com.rennelia.solosupport.data

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding can fill in any field the input leaves out.
 */
@Serializable
data class Device(
    val id: String = "",
    val tenantId: String = "",
    val customerOrgId: String = "",
    val name: String = "",
    val hostname: String? = null,
    val customLabel: String? = null,
    val tags: List<String> = emptyList(),
    val platform: String = "",
    val mode: String = "",
    val assignedPolicyId: String = "",
    val status: String = "",
    val lastSeenAt: String = "",
    val monitors: Int = 1,
    val unattendedAccess: Boolean = false,
    val installedVersion: String = "",
    val allowedTechnicianIds: List<String> = emptyList(),
    val systemInfo: DeviceSystemInfo? = null,
) {
    /**
     * Falls through only on null: customLabel null with hostname "pc-01" gives "pc-01", and name
     * is used when both are null.
     */
    val displayName: String get() = customLabel ?: hostname ?: name
}
