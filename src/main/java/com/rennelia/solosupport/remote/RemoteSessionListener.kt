package com.rennelia.solosupport.remote

/**
 * Receives a remote session's updates. TechnicianWebRtcSession calls every member on the main
 * thread.
 */
interface RemoteSessionListener {
    fun onStatus(message: String)

    fun onEnded(reason: String)

    fun onSystemInfo(info: RemoteSystemInfo)

    fun onDisplays(displays: List<RemoteDisplay>)
}
