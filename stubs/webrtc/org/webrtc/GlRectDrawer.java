// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

/** A drawer without GL programs: nothing to compile, nothing to draw, release is a no-op. */
public class GlRectDrawer implements RendererCommon.GlDrawer {
    public GlRectDrawer() {
    }

    @Override
    public void release() {
    }
}
