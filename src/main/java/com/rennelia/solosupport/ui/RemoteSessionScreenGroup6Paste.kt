/*
 * Wraps a session as a no-argument callback that asks it to paste the clipboard.
 */
package com.rennelia.solosupport.ui

import com.rennelia.solosupport.remote.TechnicianWebRtcSession

private class RemoteSessionScreenGroup6Paste(
    private val session: TechnicianWebRtcSession,
) : () -> Unit {
    override fun invoke() {
        session.pasteClipboard()
    }
}
