package com.rennelia.solosupport.remote

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

/**
 * Where a remote session draws the host's video. The session owns the EGL context, so it hands it
 * to the renderer in init before the first frame.
 */
interface RemoteVideoRenderer : VideoSink {
    fun init(sharedContext: EglBase.Context)

    fun release()

    fun setMirror(mirror: Boolean)

    fun setScalingType(scalingType: RendererCommon.ScalingType)

    fun clearImage()
}
