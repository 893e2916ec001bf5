package com.rennelia.solosupport.ui

import com.rennelia.solosupport.remote.RemoteTextEdit
import com.rennelia.solosupport.remote.TechnicianWebRtcSession

/**
 * Same forwarding as RemoteSessionScreenSendTextEdit: each edit goes straight to the session.
 */
private class RemoteSessionScreenGroup6SendTextEdit(
    private val session: TechnicianWebRtcSession,
) : (RemoteTextEdit) -> Unit {
    override fun invoke(edit: RemoteTextEdit) {
        session.sendTextEdit(edit)
    }
}
