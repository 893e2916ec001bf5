// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

/** The app passes empty constraints; the stand-in reads none. */
public class MediaConstraints {
    public MediaConstraints() {
    }
}
