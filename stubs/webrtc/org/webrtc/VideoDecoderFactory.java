// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

/** Type only: the stand-in decodes nothing, so no decoder is ever asked for. */
public interface VideoDecoderFactory {
}
