/*
 * When Compose disposes the effect that returned this result, it closes the held session with a
 * fixed reason string and false.
 */
package com.rennelia.solosupport.ui

import androidx.compose.runtime.DisposableEffectResult
import com.rennelia.solosupport.remote.TechnicianWebRtcSession

class RemoteSessionDisposeController(
  private val controller: TechnicianWebRtcSession,
) : DisposableEffectResult {
  override fun dispose() {
    this.controller.close("android-viewer-disposed", false)
  }
}
