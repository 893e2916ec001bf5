package com.rennelia.solosupport.ui

import com.rennelia.solosupport.remote.TechnicianWebRtcSession
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to sendHostKey with an Int and a Boolean argument; arity 2 must match.
 * The result is typed Any?, because FunctionReferenceImpl already fixes Function's result to
 * Any? and source code cannot narrow it to Unit (only compiler-made references can).
 */
internal class RemoteSessionPrimaryHostKey(owner: Any?) : FunctionReferenceImpl(
  2,
  owner,
  TechnicianWebRtcSession::class.java,
  "sendHostKey",
  "sendHostKey(IZ)V",
  0
), Function2<Int, Boolean, Any?> {
  override fun invoke(keyCode: Int, pressed: Boolean) {
    (this.receiver as TechnicianWebRtcSession).sendHostKey(keyCode, pressed)
  }
}
