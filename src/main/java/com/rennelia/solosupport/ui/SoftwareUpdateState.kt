/*
 * Holds Compose-observable state for a software update check and runs it: check() sets checking,
 * clears the old download link, asks SoftwareUpdates on the IO dispatcher, then copies the
 * result's message and link into state.
 */
package com.rennelia.solosupport.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rennelia.updates.SoftwareUpdates
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SoftwareUpdateState {
    var checking: Boolean by mutableStateOf(false)
    var message: String by mutableStateOf("Installed version: 0.1.49")
    var downloadUrl: String? by mutableStateOf(null)
    var showNotice: Boolean by mutableStateOf(false)

    suspend fun check(manual: Boolean) {
        // A call made while a check is running returns at once instead of starting a second check.
        if (checking) return
        checking = true
        downloadUrl = null
        try {
            val result = withContext(Dispatchers.IO) {
                SoftwareUpdates.check("0.1.49", false)
            }
            message = result.message
            downloadUrl = result.downloadUrl
            // Only pop the notice for automatic checks that found an update
            showNotice = !manual && downloadUrl != null
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine still stops; other errors only replace
            // message.
            if (error is CancellationException) throw error
            message = error.message ?: "Could not check for updates. Try again."
        } finally {
            checking = false
        }
    }
}
