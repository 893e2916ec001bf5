/*
 * Decides whether a technician may manage or control devices, filters the device inventory by tab
 * mode and free-text search, and removes a device from UI state. canStartUnattended builds on
 * canControl and also requires an online or idle host-agent device with unattended access.
 * inventoryDevices looks up customer names only from the org list passed in.
 */
package com.rennelia.solosupport.ui

import com.rennelia.solosupport.data.AuthContext
import com.rennelia.solosupport.data.CustomerOrg
import com.rennelia.solosupport.data.Device

val AuthContext.canManageDevices: Boolean
    get() = subjectKind == "technician" && role in setOf("owner", "admin")

/**
 * Only technicians with the owner, admin or technician role pass. Owners and admins control any
 * device; technicians do so only when the allow-list is empty or contains their subjectId.
 */
fun Device.canControl(user: AuthContext?): Boolean {
    if (user?.subjectKind != "technician") return false
    if (user.role !in setOf("owner", "admin", "technician")) return false
    return user.role in setOf("owner", "admin") ||
        allowedTechnicianIds.isEmpty() ||
        allowedTechnicianIds.contains(user.subjectId)
}

fun Device.canStartUnattended(user: AuthContext?): Boolean =
    mode == "host-agent" &&
        unattendedAccess &&
        status in setOf("online", "idle") &&
        canControl(user)

fun inventoryDevices(
    devices: List<Device>,
    tab: DeviceInventoryTab = DeviceInventoryTab.Managed,
    query: String = "",
    customers: List<CustomerOrg> = emptyList(),
): List<Device> {
    // For example, the query "  Lab  PC " gives the terms ["lab", "pc"]. A blank query gives no
    // terms, so every device of the tab matches.
    val terms = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    val customerNames = customers.associate { it.id to it.name }
    return devices.filter { device ->
        device.mode == tab.mode &&
            terms.all { term ->
                (
                    listOf(
                        device.displayName,
                        device.name,
                        device.hostname.orEmpty(),
                        device.platform,
                        device.status,
                        customerNames[device.customerOrgId].orEmpty(),
                    ) + device.tags
                )
                    .joinToString(" ")
                    .lowercase()
                    .contains(term)
            }
    }
}

fun TechnicianUiState.withoutDevice(deviceId: String): TechnicianUiState {
    val current = snapshot
    // Open remote sessions whose ids appear among this device's snapshot sessions are dropped even
    // if their own deviceId differs.
    val removedSessionIds = current?.sessions.orEmpty()
        .filter { it.deviceId == deviceId }
        .map { it.id }
        .toSet()
    val remainingSessions = openRemoteSessions.filter {
        it.deviceId != deviceId && it.id !in removedSessionIds
    }
    val nextSnapshot = current?.copy(
        devices = current.devices.filterNot { it.id == deviceId },
        sessions = current.sessions.filterNot { it.deviceId == deviceId },
    )
    return copy(
        snapshot = nextSnapshot,
        openRemoteSessions = remainingSessions,
        remoteSessionId = remoteSessionId.takeIf { id -> remainingSessions.any { it.id == id } },
    )
}
