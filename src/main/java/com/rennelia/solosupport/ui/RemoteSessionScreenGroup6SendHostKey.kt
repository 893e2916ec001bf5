/*
 * Adapts a session to a key callback, passing each key code and pressed flag through unchanged.
 */
package com.rennelia.solosupport.ui

import com.rennelia.solosupport.remote.TechnicianWebRtcSession

private class RemoteSessionScreenGroup6SendHostKey(
    private val session: TechnicianWebRtcSession,
) : (Int, Boolean) -> Unit {
    override fun invoke(keyCode: Int, pressed: Boolean) {
        session.sendHostKey(keyCode, pressed)
    }
}
