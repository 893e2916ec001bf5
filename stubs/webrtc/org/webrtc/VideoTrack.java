// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

import android.os.SystemClock;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A remote video track. Once its peer connection is connected it counts as receiving: each sink
 * gets a blank frame of the stream's size when receiving starts and when the sink is added later,
 * delivered on the stand-in's signaling thread (the real engine uses its decoder thread).
 */
public class VideoTrack extends MediaStreamTrack {
    static final int FRAME_WIDTH = 1920;
    static final int FRAME_HEIGHT = 1080;

    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    /**
     * SystemClock.elapsedRealtimeNanos() when receiving started, or -1 while not receiving. That clock
     * is Robolectric's virtual one, so stats grow as the test advances the looper's time.
     */
    private volatile long receivingSinceNanos = -1;

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
        if (receivingSinceNanos >= 0) {
            StubWebRtc.post(() -> deliverFrame(sink));
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    /** Called on the signaling thread once the connection carries media. */
    void startReceiving() {
        receivingSinceNanos = SystemClock.elapsedRealtimeNanos();
        for (VideoSink sink : sinks) {
            deliverFrame(sink);
        }
    }

    long receivingSinceNanos() {
        return receivingSinceNanos;
    }

    private void deliverFrame(VideoSink sink) {
        if (sinks.contains(sink)) {
            sink.onFrame(new VideoFrame(new BlankBuffer(FRAME_WIDTH, FRAME_HEIGHT)));
        }
    }

    /** A buffer that knows its size and nothing else. */
    private static final class BlankBuffer implements VideoFrame.Buffer {
        private final int width;
        private final int height;

        BlankBuffer(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }
    }
}
