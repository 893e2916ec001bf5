// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One data channel. It opens once its peer connection is connected; what the app sends while open
 * is kept for the peer side (StubWebRtc.sentMessages), and the peer side's messages reach the
 * observer on the stand-in's signaling thread. Messages arriving before an observer is registered
 * wait for it, as in the real engine.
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
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED
    }

    final String label;
    final int id;
    final boolean ordered;
    final int maxRetransmits;
    private State state = State.CONNECTING;
    private Observer observer;
    private final List<String> sent = new ArrayList<>();
    private final ArrayDeque<Buffer> undelivered = new ArrayDeque<>();
    private long messagesSent;
    private long bytesSent;
    private long messagesReceived;
    private long bytesReceived;

    DataChannel(String label, int id, Init init) {
        this.label = label;
        this.id = id;
        this.ordered = init.ordered;
        this.maxRetransmits = init.maxRetransmits;
    }

    public void registerObserver(Observer observer) {
        synchronized (this) {
            this.observer = observer;
        }
        StubWebRtc.post(this::deliverWaitingMessages);
    }

    public synchronized State state() {
        return state;
    }

    /** Sent data leaves at once, so nothing is ever buffered. */
    public long bufferedAmount() {
        return 0;
    }

    public void close() {
        synchronized (this) {
            if (state == State.CLOSING || state == State.CLOSED) {
                return;
            }
            state = State.CLOSING;
        }
        StubWebRtc.post(this::notifyStateChange);
        StubWebRtc.post(() -> moveTo(State.CLOSED));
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
            messagesSent++;
            bytesSent += bytes.length;
            return true;
        }
    }

    synchronized List<String> sentMessages() {
        return new ArrayList<>(sent);
    }

    /** Peer side: queues a text message for the app; call on the signaling thread. */
    void receiveFromPeer(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        synchronized (this) {
            if (state != State.OPEN) {
                throw new IllegalStateException("Data channel '" + label + "' is " + state + ", not OPEN");
            }
            ByteBuffer data = ByteBuffer.allocateDirect(bytes.length);
            data.put(bytes);
            data.flip();
            undelivered.add(new Buffer(data, false));
            messagesReceived++;
            bytesReceived += bytes.length;
        }
        deliverWaitingMessages();
    }

    /** Runs on the signaling thread: moves to the new state and tells the observer. */
    void moveTo(State newState) {
        synchronized (this) {
            if (state == newState || state == State.CLOSED) {
                return;
            }
            state = newState;
        }
        notifyStateChange();
    }

    /** The members of this channel's "data-channel" stats object, typed as the real engine types them. */
    synchronized Map<String, Object> statsMembers() {
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("label", label);
        members.put("protocol", "");
        members.put("dataChannelIdentifier", id);
        members.put("state", state.name().toLowerCase(Locale.US));
        members.put("messagesSent", messagesSent);
        members.put("bytesSent", BigInteger.valueOf(bytesSent));
        members.put("messagesReceived", messagesReceived);
        members.put("bytesReceived", BigInteger.valueOf(bytesReceived));
        return members;
    }

    private void notifyStateChange() {
        Observer current;
        synchronized (this) {
            current = observer;
        }
        if (current != null) {
            current.onStateChange();
        }
    }

    private void deliverWaitingMessages() {
        while (true) {
            Observer current;
            Buffer next;
            synchronized (this) {
                current = observer;
                if (current == null || undelivered.isEmpty()) {
                    return;
                }
                next = undelivered.poll();
            }
            current.onMessage(next);
        }
    }
}
