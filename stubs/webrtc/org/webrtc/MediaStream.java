// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

/**
 * Type only: it appears in PeerConnection.Observer. With Unified Plan the stand-in's onAddTrack
 * gets an empty stream array.
 */
public class MediaStream {
}
