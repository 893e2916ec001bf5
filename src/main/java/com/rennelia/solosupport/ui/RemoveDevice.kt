/*
 * Removes a device and ends its sessions, then writes one state update that clears
 * removingDeviceId either way. Success drops the device and confirms it by name. Any
 * non-cancellation failure becomes a mapped status message, including one thrown by the generation
 * check after the removal.
 */
package com.rennelia.solosupport.ui

import com.rennelia.solosupport.data.ControlPlaneClient
import com.rennelia.solosupport.data.ControlPlaneException
import com.rennelia.solosupport.data.Device
import com.rennelia.solosupport.data.removeDeviceAndEndSessions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update

suspend fun SoLoTechnicianViewModel.removeDevice(client: ControlPlaneClient, device: Device, token: suspend () -> String, generation: Long) {
    var failure: Throwable? = null
    runCatching {
        removeDeviceAndEndSessions(client, device.id, token)
        inventoryGeneration.check(generation)
        currentCoroutineContext().ensureActive()
    }.onFailure { error ->
        currentCoroutineContext().ensureActive()
        if (error is CancellationException) throw error
        failure = error
    }
    // Copied to a val so the lambda below can smart-cast it; a captured var can't be.
    val failed = failure
    _state.update {
        if (failed == null) {
            it.withoutDevice(device.id).copy(
                removingDeviceId = null,
                statusMessage = "${device.displayName} removed.",
            )
        } else {
            val message = removalFailureMessage(failed)
            it.copy(removingDeviceId = null, statusMessage = message)
        }
    }
}

/**
 * Status 409 and 403 get specific hints; any other error, control plane or not, gets the generic
 * retry text.
 */
internal fun removalFailureMessage(failed: Throwable): String = when {
    failed is ControlPlaneException && failed.statusCode == 409 ->
        "A new session started. Review the device and try removing it again."
    failed is ControlPlaneException && failed.statusCode == 403 ->
        "You no longer have permission to remove this device."
    else ->
        "Could not remove the device. Sessions may have ended; refresh and try again."
}
