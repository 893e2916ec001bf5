package com.rennelia.solosupport.ui

import com.rennelia.solosupport.remote.RemoteTextEdit
import com.rennelia.solosupport.remote.TechnicianWebRtcSession
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to sendTextEdit on the owner; arity 1 and the JVM signature string must match
 * the real method.
 * The result is typed Any?, because FunctionReferenceImpl already fixes Function's result to
 * Any? and source code cannot narrow it to Unit (only compiler-made references can).
 */
internal class RemoteSessionPrimaryTextEdit(owner: Any?) : FunctionReferenceImpl(
  1,
  owner,
  TechnicianWebRtcSession::class.java,
  "sendTextEdit",
  "sendTextEdit(Lcom/rennelia/solosupport/remote/RemoteTextEdit;)V",
  0
), Function1<RemoteTextEdit, Any?> {
  /**
   * The receiver cast fails if owner is not a TechnicianWebRtcSession.
   */
  override fun invoke(edit: RemoteTextEdit) {
    (this.receiver as TechnicianWebRtcSession).sendTextEdit(edit)
  }
}
