package com.rennelia.solosupport.ui

import com.rennelia.solosupport.remote.TechnicianWebRtcSession
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same bound pasteClipboard reference as the primary one, with no arguments.
 */
internal class RemoteSessionSecondaryPaste(owner: Any?) : FunctionReferenceImpl(
  0,
  owner,
  TechnicianWebRtcSession::class.java,
  "pasteClipboard",
  "pasteClipboard()V",
  0
), Function0<Unit> {
  override fun invoke() {
    (this.receiver as TechnicianWebRtcSession).pasteClipboard()
  }
}
