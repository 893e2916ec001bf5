package com.rennelia.solosupport.ui

import com.rennelia.solosupport.remote.RemoteTextEdit
import com.rennelia.solosupport.remote.TechnicianWebRtcSession
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same bound sendTextEdit reference as the primary one, kept as its own class.
 * The result is typed Any?, because FunctionReferenceImpl already fixes Function's result to
 * Any? and source code cannot narrow it to Unit (only compiler-made references can).
 */
internal class RemoteSessionSecondaryTextEdit(owner: Any?) : FunctionReferenceImpl(
  1,
  owner,
  TechnicianWebRtcSession::class.java,
  "sendTextEdit",
  "sendTextEdit(Lcom/rennelia/solosupport/remote/RemoteTextEdit;)V",
  0
), Function1<RemoteTextEdit, Any?> {
  override fun invoke(edit: RemoteTextEdit) {
    (this.receiver as TechnicianWebRtcSession).sendTextEdit(edit)
  }
}
