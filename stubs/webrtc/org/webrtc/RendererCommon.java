// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

/** Only the nested types the app names. */
public class RendererCommon {
    /** Draws frames into the current EGL surface; the stand-in's drawers draw nothing. */
    public interface GlDrawer {
        void release();
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT
    }
}
