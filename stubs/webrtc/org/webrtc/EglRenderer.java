// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

import android.graphics.SurfaceTexture;

/**
 * A renderer without a render thread or EGL surface: it keeps the real lifecycle rules (init once,
 * frames dropped unless initialized with a surface) and counts the frames it would have drawn.
 */
public class EglRenderer implements VideoSink {
    private final String name;
    private final Object lock = new Object();
    private boolean initialized;
    private boolean hasSurface;
    private boolean mirror;
    private float layoutAspectRatio;
    private long framesRendered;
    private long framesDropped;

    public EglRenderer(String name) {
        this.name = name;
    }

    public void init(
            EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer,
            boolean usePresentationTimeStamp) {
        synchronized (lock) {
            if (initialized) {
                throw new IllegalStateException(name + "Already initialized");
            }
            initialized = true;
        }
    }

    public void createEglSurface(SurfaceTexture surfaceTexture) {
        synchronized (lock) {
            if (initialized) {
                hasSurface = true;
            }
        }
    }

    public void release() {
        synchronized (lock) {
            initialized = false;
            hasSurface = false;
        }
    }

    public void setMirror(boolean mirror) {
        synchronized (lock) {
            this.mirror = mirror;
        }
    }

    public void setLayoutAspectRatio(float layoutAspectRatio) {
        synchronized (lock) {
            this.layoutAspectRatio = layoutAspectRatio;
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        synchronized (lock) {
            if (initialized && hasSurface) {
                framesRendered++;
            } else {
                framesDropped++;
            }
        }
    }

    /** Runs the callback at once: there is no render thread still holding the surface. */
    public void releaseEglSurface(Runnable completionCallback) {
        synchronized (lock) {
            hasSurface = false;
        }
        completionCallback.run();
    }

    public void clearImage() {
    }
}
