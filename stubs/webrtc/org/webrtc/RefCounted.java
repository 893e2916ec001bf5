// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

/** Reference counting as in the real interface; the stand-in's frames hold no native memory. */
public interface RefCounted {
    void retain();

    void release();
}
