// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

/** Receives decoded video frames from a VideoTrack. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
