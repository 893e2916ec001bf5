// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

/** A track with an id; enabling it changes nothing. */
public class MediaStreamTrack {
    public enum MediaType {
        MEDIA_TYPE_VIDEO
    }

    private final String id;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean setEnabled(boolean enable) {
        return true;
    }
}
