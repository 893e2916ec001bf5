// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

import android.graphics.SurfaceTexture;

/** A renderer without a render thread or EGL surface: it draws nothing. */
public class EglRenderer implements VideoSink {
    public EglRenderer(String name) {
    }

    public void init(
            EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer,
            boolean usePresentationTimeStamp) {
    }

    public void createEglSurface(SurfaceTexture surfaceTexture) {
    }

    public void release() {
    }

    public void setMirror(boolean mirror) {
    }

    public void setLayoutAspectRatio(float layoutAspectRatio) {
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }

    /** Runs the callback at once: there is no render thread still holding the surface. */
    public void releaseEglSurface(Runnable completionCallback) {
        completionCallback.run();
    }

    public void clearImage() {
    }
}
