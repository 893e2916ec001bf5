/*
 * Internal no-argument callback that tells the session to paste the clipboard when invoked.
 */
package com.rennelia.solosupport.ui

import com.rennelia.solosupport.remote.TechnicianWebRtcSession

internal class RemoteSessionScreenPaste(
    private val session: TechnicianWebRtcSession,
) : () -> Unit {
    override fun invoke() {
        session.pasteClipboard()
    }
}
