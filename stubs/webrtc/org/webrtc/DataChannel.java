// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One data channel. It opens once its peer connection is connected; what the app sends while open
 * is kept for the peer side (StubWebRtc.sentMessages), and the peer side's messages reach the
 * observer on the stand-in's signaling thread.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;

        public Init() {
        }
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING,
        OPEN,
        CLOSED
    }

    final String label;
    private State state = State.CONNECTING;
    private Observer observer;
    private final List<String> sent = new ArrayList<>();

    DataChannel(String label) {
        this.label = label;
    }

    public synchronized void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public synchronized State state() {
        return state;
    }

    /** Sent data leaves at once, so nothing is ever buffered. */
    public long bufferedAmount() {
        return 0;
    }

    public synchronized void close() {
        state = State.CLOSED;
    }

    public boolean send(Buffer buffer) {
        // Like the real channel, the buffer's remaining bytes are consumed even if sending fails.
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        synchronized (this) {
            if (state != State.OPEN) {
                return false;
            }
            sent.add(new String(bytes, StandardCharsets.UTF_8));
            return true;
        }
    }

    synchronized List<String> sentMessages() {
        return new ArrayList<>(sent);
    }

    /** Peer side: hands a text message to the app's observer; call on the signaling thread. */
    void receiveFromPeer(String text) {
        Observer current;
        synchronized (this) {
            current = observer;
        }
        if (current != null) {
            current.onMessage(new Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
        }
    }

    /** Runs on the signaling thread: moves to the new state. */
    synchronized void moveTo(State newState) {
        state = newState;
    }
}
