package com.rennelia.solosupport.ui

import com.rennelia.solosupport.remote.TechnicianWebRtcSession
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to pasteClipboard with no arguments; the owner must be a
 * TechnicianWebRtcSession.
 */
internal class RemoteSessionPrimaryPaste(owner: Any?) : FunctionReferenceImpl(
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
