// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

import android.os.SystemClock;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A peer connection that plays the offerer, as the app does. Its state lives on the stand-in's
 * signaling thread (StubWebRtc), like the real engine's: calls that answer at once (addTransceiver,
 * createDataChannel, close, dispose) run there while the caller waits, and createOffer,
 * set*Description and getStats report back later from there.
 *
 * <p>createOffer writes one receive-only video m= section per transceiver, then one application
 * section if a data channel exists. Applying the answer calls onTrack and onAddTrack for every video
 * section the answer sends in, and then connects: ICE CHECKING then CONNECTED, connection CONNECTING
 * then CONNECTED, data channels OPEN, remote video tracks receiving. getStats reports inbound-rtp
 * video stats that grow with SystemClock time (Robolectric's virtual clock: they grow as the test
 * advances the main looper).
 */
public class PeerConnection {
    public enum SdpSemantics {
        UNIFIED_PLAN
    }

    public enum IceConnectionState {
        CHECKING,
        CONNECTED,
        FAILED,
        CLOSED
    }

    public enum PeerConnectionState {
        CONNECTING,
        CONNECTED,
        CLOSED
    }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public int iceCandidatePoolSize;
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** Called on the stand-in's signaling thread, never on the app's main thread. */
    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceCandidate(IceCandidate candidate);

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    final RTCConfiguration configuration;
    private final Observer observer;

    // Everything below is touched only on the signaling thread, except the volatile flag.
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private volatile boolean closed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        return StubWebRtc.call(() -> {
            RtpTransceiver transceiver = new RtpTransceiver(new RtpReceiver(new VideoTrack(UUID.randomUUID().toString())));
            transceivers.add(transceiver);
            return transceiver;
        });
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return StubWebRtc.call(() -> {
            DataChannel channel = new DataChannel(label);
            dataChannels.add(channel);
            return channel;
        });
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StubWebRtc.post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildOffer()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        StubWebRtc.post(() -> {
            if (closed) {
                sdpObserver.onSetFailure("Failed to set local offer sdp: Called in wrong state: closed");
                return;
            }
            sdpObserver.onSetSuccess();
            StubWebRtc.post(this::gatherCandidates);
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        StubWebRtc.post(() -> {
            if (closed) {
                sdpObserver.onSetFailure("Failed to set remote answer sdp: Called in wrong state: closed");
                return;
            }
            // The answer's m= sections follow the offer's: the remote side sends video in each
            // sendonly or sendrecv one.
            List<RtpTransceiver> nowReceiving = new ArrayList<>();
            int section = -1;
            for (String line : sdp.description.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    section++;
                } else if ((line.equals("a=sendonly") || line.equals("a=sendrecv")) && section < transceivers.size()) {
                    nowReceiving.add(transceivers.get(section));
                }
            }
            for (RtpTransceiver transceiver : nowReceiving) {
                observer.onTrack(transceiver);
                observer.onAddTrack(transceiver.getReceiver(), new MediaStream[0]);
            }
            sdpObserver.onSetSuccess();
            StubWebRtc.post(() -> connect(nowReceiving));
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return !closed;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        StubWebRtc.post(() -> callback.onStatsDelivered(buildStatsReport()));
    }

    public void close() {
        StubWebRtc.call(() -> {
            closeOnSignalingThread();
            return null;
        });
    }

    public void dispose() {
        close();
    }

    // ---- Read by StubWebRtc (call these on the signaling thread) ----

    List<DataChannel> dataChannels() {
        return new ArrayList<>(dataChannels);
    }

    boolean isClosed() {
        return closed;
    }

    // ---- Signaling-thread internals ----

    private void closeOnSignalingThread() {
        if (closed) {
            return;
        }
        closed = true;
        // The same order as the real engine's PeerConnection::Close; the observer still hears it.
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        observer.onConnectionChange(PeerConnectionState.CLOSED);
    }

    private void gatherCandidates() {
        if (closed) {
            return;
        }
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 10.0.2.15 40000 typ host"));
    }

    /** Connects, then opens the data channels and starts the remote tracks. */
    private void connect(List<RtpTransceiver> receiving) {
        if (closed) {
            return;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        for (DataChannel channel : dataChannels) {
            channel.moveTo(DataChannel.State.OPEN);
        }
        for (RtpTransceiver transceiver : receiving) {
            ((VideoTrack) transceiver.getReceiver().track()).startReceiving();
        }
    }

    private String buildOffer() {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        for (int mid = 0; mid < transceivers.size(); mid++) {
            line(sdp, "m=video 9 UDP/TLS/RTP/SAVPF 96");
            line(sdp, "a=mid:" + mid);
            line(sdp, "a=recvonly");
        }
        if (!dataChannels.isEmpty()) {
            line(sdp, "m=application 9 UDP/DTLS/SCTP webrtc-datachannel");
            line(sdp, "a=mid:" + transceivers.size());
        }
        return sdp.toString();
    }

    private RTCStatsReport buildStatsReport() {
        long nowNanos = SystemClock.elapsedRealtimeNanos();
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        for (int mid = 0; mid < transceivers.size(); mid++) {
            VideoTrack track = (VideoTrack) transceivers.get(mid).getReceiver().track();
            if (track.receivingSinceNanos() < 0) {
                continue;
            }
            long elapsedMs = (nowNanos - track.receivingSinceNanos()) / 1_000_000L;
            // 30 frames per second of 8 kB each.
            long frames = 1 + elapsedMs * 30 / 1000;
            Map<String, Object> inbound = new LinkedHashMap<>();
            inbound.put("kind", "video");
            inbound.put("packetsLost", 0);
            inbound.put("bytesReceived", BigInteger.valueOf(frames * 8_000));
            inbound.put("frameWidth", (long) VideoTrack.FRAME_WIDTH);
            inbound.put("frameHeight", (long) VideoTrack.FRAME_HEIGHT);
            inbound.put("framesDecoded", frames);
            inbound.put("framesDropped", 0L);
            String id = "IT01V" + mid;
            stats.put(id, new RTCStats("inbound-rtp", id, inbound));
        }
        return new RTCStatsReport(stats);
    }

    private static void line(StringBuilder sdp, String text) {
        sdp.append(text).append("\r\n");
    }
}
