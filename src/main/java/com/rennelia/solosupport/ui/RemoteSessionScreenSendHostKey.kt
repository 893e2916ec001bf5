/*
 * Internal key callback forwarding each key code and pressed flag to the session without change.
 */
package com.rennelia.solosupport.ui

import com.rennelia.solosupport.remote.TechnicianWebRtcSession

internal class RemoteSessionScreenSendHostKey(
    private val session: TechnicianWebRtcSession,
) : (Int, Boolean) -> Unit {
    override fun invoke(keyCode: Int, pressed: Boolean) {
        session.sendHostKey(keyCode, pressed)
    }
}
