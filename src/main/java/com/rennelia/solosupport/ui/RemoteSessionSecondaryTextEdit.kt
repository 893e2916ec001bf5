package com.rennelia.solosupport.ui

import com.rennelia.solosupport.remote.RemoteTextEdit
import com.rennelia.solosupport.remote.TechnicianWebRtcSession
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same bound sendTextEdit reference as the primary one, kept as its own class.
 */
internal class RemoteSessionSecondaryTextEdit(owner: Any?) : FunctionReferenceImpl(
  1,
  owner,
  TechnicianWebRtcSession::class.java,
  "sendTextEdit",
  "sendTextEdit(Lcom/rennelia/solosupport/remote/RemoteTextEdit;)V",
  0
), Function1<RemoteTextEdit, Unit> {
  override fun invoke(p1: RemoteTextEdit) {
    (this.receiver as TechnicianWebRtcSession).sendTextEdit(p1)
  }
}
