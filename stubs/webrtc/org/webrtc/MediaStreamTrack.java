// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

/** A track with an id, a kind and an enabled flag; unusable once its peer connection is disposed. */
public class MediaStreamTrack {
    public enum MediaType {
        MEDIA_TYPE_AUDIO,
        MEDIA_TYPE_VIDEO
    }

    private final String id;
    final String kind;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        checkNotDisposed();
        return id;
    }

    public boolean setEnabled(boolean enable) {
        checkNotDisposed();
        enabled = enable;
        return true;
    }

    boolean isEnabled() {
        return enabled;
    }

    void disposeTrack() {
        disposed = true;
    }

    void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }
}
