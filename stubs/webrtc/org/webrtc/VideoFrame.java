// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

/** A decoded frame: only its buffer's size. Holds no pixels. */
public class VideoFrame {
    /** Pixel storage of a frame; the stand-in's buffers only know their size. */
    public interface Buffer {
        int getWidth();

        int getHeight();
    }

    private final Buffer buffer;

    public VideoFrame(Buffer buffer) {
        this.buffer = buffer;
    }

    public int getRotatedWidth() {
        return buffer.getWidth();
    }

    public int getRotatedHeight() {
        return buffer.getHeight();
    }
}
