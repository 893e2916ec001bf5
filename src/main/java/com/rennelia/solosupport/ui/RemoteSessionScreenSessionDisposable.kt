/*
 * Closes the session when the effect is disposed, passing a fixed reason string and false as the
 * second argument.
 */
package com.rennelia.solosupport.ui

import androidx.compose.runtime.DisposableEffectResult

import com.rennelia.solosupport.remote.TechnicianWebRtcSession

class RemoteSessionScreenSessionDisposable(
    private val controller: TechnicianWebRtcSession,
) : DisposableEffectResult {
    override fun dispose() {
        controller.close("android-viewer-disposed", false)
    }
}
