package com.rennelia.solosupport.ui

import com.rennelia.solosupport.remote.TechnicianWebRtcSession
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to pasteClipboard with no arguments; the owner must be a
 * TechnicianWebRtcSession.
 * The result is typed Any?, because FunctionReferenceImpl already fixes Function's result to
 * Any? and source code cannot narrow it to Unit (only compiler-made references can).
 */
internal class RemoteSessionPrimaryPaste(owner: Any?) : FunctionReferenceImpl(
  0,
  owner,
  TechnicianWebRtcSession::class.java,
  "pasteClipboard",
  "pasteClipboard()V",
  0
), Function0<Any?> {
  override fun invoke() {
    (this.receiver as TechnicianWebRtcSession).pasteClipboard()
  }
}
