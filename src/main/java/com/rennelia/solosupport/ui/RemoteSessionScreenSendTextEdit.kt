/*
 * Internal callback that hands each text edit straight to the session, with no filtering or
 * buffering here.
 */
package com.rennelia.solosupport.ui

import com.rennelia.solosupport.remote.RemoteTextEdit
import com.rennelia.solosupport.remote.TechnicianWebRtcSession

internal class RemoteSessionScreenSendTextEdit(
    private val session: TechnicianWebRtcSession,
) : (RemoteTextEdit) -> Unit {
    override fun invoke(edit: RemoteTextEdit) {
        session.sendTextEdit(edit)
    }
}
