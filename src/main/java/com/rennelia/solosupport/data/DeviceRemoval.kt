package com.rennelia.solosupport.data

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Ends the device's sessions, then deletes the device row, and returns the workspace's fresh
 * snapshot without it.
 */
suspend fun removeDeviceAndEndSessions(
    client: ControlPlaneClient,
    deviceId: String,
    accessToken: suspend () -> String,
): DashboardSnapshot {
    // Fails with IllegalArgumentException when workspace is null or blank.
    require(!client.workspace.isNullOrBlank()) { "Select an organization before removing a device." }
    currentCoroutineContext().ensureActive()
    // Sessions end before the row is deleted; a fresh token is requested for each call.
    client.endDeviceSessions(accessToken(), deviceId)
    currentCoroutineContext().ensureActive()
    client.deleteDevice(accessToken(), deviceId)
    currentCoroutineContext().ensureActive()
    // The token provider is called once more for the snapshot after the device is deleted.
    return client.getSnapshot(accessToken())
}
