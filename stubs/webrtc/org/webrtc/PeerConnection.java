// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

import android.os.SystemClock;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * A peer connection that plays the offerer, as the app does. Its state lives on the stand-in's
 * signaling thread (StubWebRtc), like the real engine's: calls that answer at once (addTransceiver,
 * createDataChannel, addIceCandidate, close, dispose) run there while the caller waits, and
 * createOffer, set*Description and getStats report back later from there.
 *
 * <p>createOffer writes one m= section per transceiver, then one application section if a data
 * channel exists. Applying the answer (same m= sections in the same order) returns to STABLE, calls
 * onTrack and onAddTrack for every receiving transceiver the answer sends to, and then connects:
 * ICE CHECKING then CONNECTED, connection CONNECTING then CONNECTED, data channels OPEN, remote
 * video tracks receiving. getStats reports inbound-rtp video stats that grow with SystemClock time
 * (Robolectric's virtual clock: they grow as the test advances the main looper).
 */
public class PeerConnection {
    public enum SdpSemantics {
        PLAN_B,
        UNIFIED_PLAN
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_LOCAL_PRANSWER,
        HAVE_REMOTE_OFFER,
        HAVE_REMOTE_PRANSWER,
        CLOSED
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    public enum PeerConnectionState {
        NEW,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        FAILED,
        CLOSED
    }

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) {
                    throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                }
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(new ArrayList<>(urls), username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public int iceCandidatePoolSize;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** Called on the stand-in's signaling thread, never on the app's main thread. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String TRANSPORT_ID = "T01";
    private static final String VIDEO_CODEC_ID = "CIT01_96";
    private static final String CANDIDATE_PAIR_ID = "CPlocal01_remote01";

    final RTCConfiguration configuration;
    private final Observer observer;
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final String iceUfrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private final String fingerprint = randomFingerprint();
    private final int hostPort = 40000 + RANDOM.nextInt(20000);
    /** Wall clock and SystemClock (virtual under Robolectric) at creation, to date stats consistently. */
    private final long createdWallClockUs = System.currentTimeMillis() * 1000L;
    private final long createdElapsedNanos = SystemClock.elapsedRealtimeNanos();

    // Everything below is touched only on the signaling thread, except the two volatile flags.
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final Map<RtpTransceiver, Long> remoteSsrcs = new LinkedHashMap<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private String applicationMid;
    private boolean sctpAccepted;
    private boolean renegotiationCheckQueued;
    private boolean negotiationNeededReported;
    private int nextMid;
    private int nextDataChannelId;
    private int sdpVersion = 1;
    private int dataChannelsOpened;
    private volatile boolean closed;
    private volatile boolean disposed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        if (mediaType == null) {
            throw new NullPointerException("No MediaType specified for addTransceiver.");
        }
        return StubWebRtc.call(() -> {
            if (closed) {
                throw new IllegalStateException("C++ addTransceiver failed.");
            }
            RtpTransceiver.RtpTransceiverDirection direction =
                    init == null ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV : init.direction;
            String trackId = UUID.randomUUID().toString();
            MediaStreamTrack track = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                    ? new VideoTrack(trackId)
                    : new MediaStreamTrack(trackId, "audio");
            RtpTransceiver transceiver = new RtpTransceiver(mediaType, direction, new RtpReceiver(track));
            transceivers.add(transceiver);
            queueRenegotiationCheck();
            return transceiver;
        });
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return StubWebRtc.call(() -> {
            if (closed) {
                return null;
            }
            DataChannel.Init settings = init == null ? new DataChannel.Init() : init;
            DataChannel channel = new DataChannel(label, nextDataChannelId, settings);
            // The offerer takes the DTLS client role, which uses even stream ids.
            nextDataChannelId += 2;
            dataChannels.add(channel);
            if (applicationMid == null) {
                queueRenegotiationCheck();
            } else if (sctpAccepted && connectionState == PeerConnectionState.CONNECTED) {
                StubWebRtc.post(() -> openChannel(channel));
            }
            return channel;
        });
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StubWebRtc.post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                sdpObserver.onCreateFailure(
                        "CreateOffer called in wrong signaling state: " + stateName(signalingState));
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildOffer()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        StubWebRtc.post(() -> {
            if (sdp == null) {
                sdpObserver.onSetFailure("SessionDescription is NULL.");
                return;
            }
            String prefix = "Failed to set local " + sdp.type.canonicalForm() + " sdp: ";
            if (closed) {
                sdpObserver.onSetFailure(prefix + "Called in wrong state: closed");
                return;
            }
            if (sdp.type != SessionDescription.Type.OFFER) {
                // The stand-in only plays the offerer, so it never holds a remote offer to answer.
                sdpObserver.onSetFailure(prefix + "Called in wrong state: " + stateName(signalingState));
                return;
            }
            if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                sdpObserver.onSetFailure(prefix + "Called in wrong state: " + stateName(signalingState));
                return;
            }
            List<Section> sections = parseSections(sdp.description);
            if (sections == null) {
                sdpObserver.onSetFailure(prefix + "Failed to parse SessionDescription. Expect line: v=");
                return;
            }
            for (Section section : sections) {
                if (section.mid == null || !isOwnMid(section.mid)) {
                    sdpObserver.onSetFailure(prefix + "Session error code: ERROR_CONTENT. Session error description: "
                            + "the offer's m= section with mid " + section.mid
                            + " was not created by this connection.");
                    return;
                }
            }
            localDescription = sdp;
            changeSignalingState(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
            if (iceGatheringState == IceGatheringState.NEW && !sections.isEmpty()) {
                String firstMid = sections.get(0).mid;
                StubWebRtc.post(() -> gatherCandidates(firstMid));
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        StubWebRtc.post(() -> {
            if (sdp == null) {
                sdpObserver.onSetFailure("SessionDescription is NULL.");
                return;
            }
            String prefix = "Failed to set remote " + sdp.type.canonicalForm() + " sdp: ";
            if (closed) {
                sdpObserver.onSetFailure(prefix + "Called in wrong state: closed");
                return;
            }
            if (sdp.type != SessionDescription.Type.ANSWER) {
                // The stand-in plays the offerer and takes final answers only.
                sdpObserver.onSetFailure(prefix + "the test stand-in accepts only an answer to its own offer"
                        + " (signaling state " + stateName(signalingState) + ")");
                return;
            }
            if (signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                sdpObserver.onSetFailure(prefix + "Called in wrong state: " + stateName(signalingState));
                return;
            }
            List<Section> answer = parseSections(sdp.description);
            if (answer == null) {
                sdpObserver.onSetFailure(prefix + "Failed to parse SessionDescription. Expect line: v=");
                return;
            }
            List<Section> offer = parseSections(localDescription.description);
            if (!sameSections(offer, answer)) {
                sdpObserver.onSetFailure(prefix
                        + "The order of m-lines in answer doesn't match order in offer. Rejecting answer.");
                return;
            }
            remoteDescription = sdp;
            List<RtpTransceiver> nowReceiving = new ArrayList<>();
            for (int i = 0; i < answer.size(); i++) {
                Section section = answer.get(i);
                String mid = offer.get(i).mid;
                for (String line : section.candidates) {
                    remoteCandidates.add(new IceCandidate(mid, i, line));
                }
                if ("application".equals(section.kind)) {
                    sctpAccepted = !section.rejected();
                    continue;
                }
                RtpTransceiver transceiver = transceiverWithMid(mid);
                if (transceiver != null && transceiver.receives() && section.remoteSends()
                        && !remoteSsrcs.containsKey(transceiver)) {
                    remoteSsrcs.put(transceiver, (long) RANDOM.nextInt(Integer.MAX_VALUE));
                    nowReceiving.add(transceiver);
                }
            }
            changeSignalingState(SignalingState.STABLE);
            for (RtpTransceiver transceiver : nowReceiving) {
                notifyObserver(o -> o.onTrack(transceiver));
                notifyObserver(o -> o.onAddTrack(transceiver.getReceiver(), new MediaStream[0]));
            }
            sdpObserver.onSetSuccess();
            StubWebRtc.post(this::connect);
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return StubWebRtc.call(() -> {
            if (closed || remoteDescription == null || candidate == null || candidate.sdp == null) {
                // The real engine refuses candidates before the remote description is set.
                return false;
            }
            String line = candidate.sdp.startsWith("a=") ? candidate.sdp.substring(2) : candidate.sdp;
            // candidate:<foundation> <component> <transport> <priority> <address> <port> typ <type>
            String[] fields = line.trim().split("\\s+");
            if (!line.startsWith("candidate:") || fields.length < 8 || !"typ".equals(fields[6])) {
                return false;
            }
            List<Section> remote = parseSections(remoteDescription.description);
            boolean knownSection = false;
            if (candidate.sdpMid != null && !candidate.sdpMid.isEmpty()) {
                List<Section> offer = parseSections(localDescription.description);
                for (Section section : offer) {
                    knownSection |= candidate.sdpMid.equals(section.mid);
                }
            } else {
                knownSection = candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < remote.size();
            }
            if (!knownSection) {
                return false;
            }
            remoteCandidates.add(candidate);
            return true;
        });
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        if (disposed) {
            throw new IllegalStateException("PeerConnection has been disposed.");
        }
        StubWebRtc.post(() -> callback.onStatsDelivered(buildStatsReport()));
    }

    public void close() {
        StubWebRtc.call(() -> {
            closeOnSignalingThread();
            return null;
        });
    }

    public void dispose() {
        StubWebRtc.call(() -> {
            closeOnSignalingThread();
            disposed = true;
            for (RtpTransceiver transceiver : transceivers) {
                transceiver.getReceiver().track().disposeTrack();
            }
            return null;
        });
    }

    // ---- Read by StubWebRtc (call these on the signaling thread) ----

    List<DataChannel> dataChannels() {
        return new ArrayList<>(dataChannels);
    }

    List<IceCandidate> remoteCandidates() {
        return new ArrayList<>(remoteCandidates);
    }

    SessionDescription localDescription() {
        return localDescription;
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
        iceConnectionState = IceConnectionState.CLOSED;
        notifyObserver(o -> o.onIceConnectionChange(IceConnectionState.CLOSED));
        connectionState = PeerConnectionState.CLOSED;
        notifyObserver(o -> o.onConnectionChange(PeerConnectionState.CLOSED));
        changeSignalingState(SignalingState.CLOSED);
        for (RtpTransceiver transceiver : transceivers) {
            MediaStreamTrack track = transceiver.getReceiver().track();
            if (track instanceof VideoTrack) {
                ((VideoTrack) track).stopReceiving();
            }
        }
        for (DataChannel channel : dataChannels) {
            channel.moveTo(DataChannel.State.CLOSED);
        }
    }

    private void gatherCandidates(String mid) {
        if (closed) {
            return;
        }
        iceGatheringState = IceGatheringState.GATHERING;
        notifyObserver(o -> o.onIceGatheringChange(IceGatheringState.GATHERING));
        IceCandidate host = new IceCandidate(mid, 0, "candidate:" + (1000000000L + RANDOM.nextInt(1000000000))
                + " 1 udp 2122260223 10.0.2.15 " + hostPort + " typ host generation 0 ufrag " + iceUfrag
                + " network-id 1 network-cost 10");
        notifyObserver(o -> o.onIceCandidate(host));
        iceGatheringState = IceGatheringState.COMPLETE;
        notifyObserver(o -> o.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    private void connect() {
        if (closed || iceConnectionState == IceConnectionState.CONNECTED) {
            startMedia();
            return;
        }
        iceConnectionState = IceConnectionState.CHECKING;
        notifyObserver(o -> o.onIceConnectionChange(IceConnectionState.CHECKING));
        connectionState = PeerConnectionState.CONNECTING;
        notifyObserver(o -> o.onConnectionChange(PeerConnectionState.CONNECTING));
        notifyObserver(o -> o.onIceConnectionReceivingChange(true));
        iceConnectionState = IceConnectionState.CONNECTED;
        notifyObserver(o -> o.onIceConnectionChange(IceConnectionState.CONNECTED));
        connectionState = PeerConnectionState.CONNECTED;
        notifyObserver(o -> o.onConnectionChange(PeerConnectionState.CONNECTED));
        startMedia();
    }

    /** Opens the data channels and starts the remote tracks once the connection is up. */
    private void startMedia() {
        if (closed) {
            return;
        }
        for (DataChannel channel : dataChannels) {
            if (sctpAccepted) {
                openChannel(channel);
            } else if (applicationMid != null) {
                // The answer rejected the application section, so no SCTP association exists.
                channel.moveTo(DataChannel.State.CLOSED);
            }
        }
        for (RtpTransceiver transceiver : remoteSsrcs.keySet()) {
            MediaStreamTrack track = transceiver.getReceiver().track();
            if (track instanceof VideoTrack) {
                ((VideoTrack) track).startReceiving();
            }
        }
    }

    private void openChannel(DataChannel channel) {
        if (!closed && channel.state() == DataChannel.State.CONNECTING) {
            dataChannelsOpened++;
            channel.moveTo(DataChannel.State.OPEN);
        }
    }

    private void changeSignalingState(SignalingState newState) {
        if (signalingState == newState) {
            return;
        }
        signalingState = newState;
        notifyObserver(o -> o.onSignalingChange(newState));
        if (newState == SignalingState.STABLE) {
            negotiationNeededReported = false;
            queueRenegotiationCheck();
        }
    }

    /**
     * Like the real engine: tells the observer, once, that something new waits for an offer, when
     * the connection is stable. It tells again only after an answer has been applied.
     */
    private void queueRenegotiationCheck() {
        if (renegotiationCheckQueued) {
            return;
        }
        renegotiationCheckQueued = true;
        StubWebRtc.post(() -> {
            renegotiationCheckQueued = false;
            boolean unnegotiated = !dataChannels.isEmpty() && applicationMid == null;
            for (RtpTransceiver transceiver : transceivers) {
                unnegotiated |= transceiver.mid == null;
            }
            if (!closed && unnegotiated && !negotiationNeededReported && signalingState == SignalingState.STABLE) {
                negotiationNeededReported = true;
                notifyObserver(Observer::onRenegotiationNeeded);
            }
        });
    }

    private void notifyObserver(Consumer<Observer> call) {
        // After dispose() the real engine has dropped its reference to the Java observer.
        if (!disposed) {
            call.accept(observer);
        }
    }

    private boolean isOwnMid(String mid) {
        return mid.equals(applicationMid) || transceiverWithMid(mid) != null;
    }

    private RtpTransceiver transceiverWithMid(String mid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (mid.equals(transceiver.mid)) {
                return transceiver;
            }
        }
        return null;
    }

    private String buildOffer() {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mid == null) {
                transceiver.mid = Integer.toString(nextMid++);
            }
        }
        if (applicationMid == null && !dataChannels.isEmpty()) {
            applicationMid = Integer.toString(nextMid++);
        }
        List<String> mids = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) {
            mids.add(transceiver.mid);
        }
        if (applicationMid != null) {
            mids.add(applicationMid);
        }
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + sdpVersion++ + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        if (!mids.isEmpty()) {
            line(sdp, "a=group:BUNDLE " + String.join(" ", mids));
        }
        line(sdp, "a=extmap-allow-mixed");
        line(sdp, "a=msid-semantic: WMS");
        for (RtpTransceiver transceiver : transceivers) {
            boolean video = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
            line(sdp, video ? "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 99" : "m=audio 9 UDP/TLS/RTP/SAVPF 111");
            transportLines(sdp, transceiver.mid);
            line(sdp, "a=" + direction(transceiver.direction));
            line(sdp, "a=rtcp-mux");
            if (video) {
                line(sdp, "a=rtcp-rsize");
                line(sdp, "a=rtpmap:96 VP8/90000");
                line(sdp, "a=rtcp-fb:96 goog-remb");
                line(sdp, "a=rtcp-fb:96 transport-cc");
                line(sdp, "a=rtcp-fb:96 ccm fir");
                line(sdp, "a=rtcp-fb:96 nack");
                line(sdp, "a=rtcp-fb:96 nack pli");
                line(sdp, "a=rtpmap:97 rtx/90000");
                line(sdp, "a=fmtp:97 apt=96");
                line(sdp, "a=rtpmap:98 H264/90000");
                line(sdp, "a=rtcp-fb:98 nack");
                line(sdp, "a=rtcp-fb:98 nack pli");
                line(sdp, "a=fmtp:98 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f");
                line(sdp, "a=rtpmap:99 rtx/90000");
                line(sdp, "a=fmtp:99 apt=98");
            } else {
                line(sdp, "a=rtpmap:111 opus/48000/2");
                line(sdp, "a=fmtp:111 minptime=10;useinbandfec=1");
            }
        }
        if (applicationMid != null) {
            line(sdp, "m=application 9 UDP/DTLS/SCTP webrtc-datachannel");
            transportLines(sdp, applicationMid);
            line(sdp, "a=sctp-port:5000");
            line(sdp, "a=max-message-size:262144");
        }
        return sdp.toString();
    }

    private void transportLines(StringBuilder sdp, String mid) {
        line(sdp, "c=IN IP4 0.0.0.0");
        line(sdp, "a=ice-ufrag:" + iceUfrag);
        line(sdp, "a=ice-pwd:" + icePwd);
        line(sdp, "a=ice-options:trickle renomination");
        line(sdp, "a=fingerprint:sha-256 " + fingerprint);
        line(sdp, "a=setup:actpass");
        line(sdp, "a=mid:" + mid);
    }

    private RTCStatsReport buildStatsReport() {
        long nowNanos = SystemClock.elapsedRealtimeNanos();
        long timestampUs = createdWallClockUs + (nowNanos - createdElapsedNanos) / 1000L;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        Map<String, Object> pc = new LinkedHashMap<>();
        pc.put("dataChannelsOpened", (long) dataChannelsOpened);
        long dataChannelsClosed = 0;
        for (DataChannel channel : dataChannels) {
            dataChannelsClosed += channel.state() == DataChannel.State.CLOSED ? 1 : 0;
        }
        pc.put("dataChannelsClosed", dataChannelsClosed);
        add(stats, timestampUs, "peer-connection", "P", pc);
        for (DataChannel channel : dataChannels) {
            add(stats, timestampUs, "data-channel", "D" + channel.id, channel.statsMembers());
        }
        if (connectionState != PeerConnectionState.CONNECTED) {
            return new RTCStatsReport(timestampUs, stats);
        }
        long totalBytes = 0;
        long totalPackets = 0;
        boolean anyVideo = false;
        for (Map.Entry<RtpTransceiver, Long> entry : remoteSsrcs.entrySet()) {
            RtpTransceiver transceiver = entry.getKey();
            MediaStreamTrack track = transceiver.getReceiver().track();
            if (!(track instanceof VideoTrack) || ((VideoTrack) track).receivingSinceNanos() < 0) {
                continue;
            }
            anyVideo = true;
            long elapsedMs = Math.max(0, (nowNanos - ((VideoTrack) track).receivingSinceNanos()) / 1_000_000L);
            // 30 frames per second: a 60 kB key frame every ten seconds, 8 kB delta frames between.
            long frames = 1 + elapsedMs * 30 / 1000;
            long keyFrames = 1 + elapsedMs / 10_000;
            long bytes = keyFrames * 60_000 + (frames - keyFrames) * 8_000;
            long packets = (bytes + 1_099) / 1_100;
            totalBytes += bytes;
            totalPackets += packets;
            Map<String, Object> inbound = new LinkedHashMap<>();
            inbound.put("ssrc", entry.getValue());
            inbound.put("kind", "video");
            inbound.put("transportId", TRANSPORT_ID);
            inbound.put("codecId", VIDEO_CODEC_ID);
            inbound.put("jitter", 0.004);
            inbound.put("packetsLost", 0);
            inbound.put("trackIdentifier", track.id());
            inbound.put("mid", transceiver.mid);
            inbound.put("packetsReceived", packets);
            inbound.put("bytesReceived", BigInteger.valueOf(bytes));
            inbound.put("headerBytesReceived", BigInteger.valueOf(packets * 12));
            inbound.put("lastPacketReceivedTimestamp", (double) (timestampUs / 1000));
            inbound.put("jitterBufferDelay", frames * 0.05);
            inbound.put("jitterBufferEmittedCount", BigInteger.valueOf(frames));
            inbound.put("framesReceived", frames);
            inbound.put("frameWidth", (long) VideoTrack.FRAME_WIDTH);
            inbound.put("frameHeight", (long) VideoTrack.FRAME_HEIGHT);
            inbound.put("framesPerSecond", 30.0);
            inbound.put("framesDecoded", frames);
            inbound.put("keyFramesDecoded", keyFrames);
            inbound.put("framesDropped", 0L);
            inbound.put("totalDecodeTime", frames * 0.004);
            inbound.put("totalProcessingDelay", frames * 0.012);
            inbound.put("freezeCount", 0L);
            inbound.put("pauseCount", 0L);
            inbound.put("decoderImplementation", "libvpx");
            inbound.put("firCount", 0L);
            inbound.put("pliCount", 0L);
            inbound.put("nackCount", 0L);
            add(stats, timestampUs, "inbound-rtp", "IT01V" + entry.getValue(), inbound);
        }
        if (anyVideo) {
            Map<String, Object> codec = new LinkedHashMap<>();
            codec.put("transportId", TRANSPORT_ID);
            codec.put("payloadType", 96L);
            codec.put("mimeType", "video/VP8");
            codec.put("clockRate", 90000L);
            add(stats, timestampUs, "codec", VIDEO_CODEC_ID, codec);
        }
        Map<String, Object> pair = new LinkedHashMap<>();
        pair.put("transportId", TRANSPORT_ID);
        pair.put("state", "succeeded");
        pair.put("nominated", true);
        pair.put("writable", true);
        pair.put("packetsReceived", BigInteger.valueOf(totalPackets));
        pair.put("bytesReceived", BigInteger.valueOf(totalBytes));
        pair.put("totalRoundTripTime", 0.024);
        pair.put("currentRoundTripTime", 0.012);
        pair.put("availableOutgoingBitrate", 2_500_000.0);
        add(stats, timestampUs, "candidate-pair", CANDIDATE_PAIR_ID, pair);
        Map<String, Object> transport = new LinkedHashMap<>();
        transport.put("packetsReceived", BigInteger.valueOf(totalPackets));
        transport.put("bytesReceived", BigInteger.valueOf(totalBytes));
        transport.put("dtlsState", "connected");
        transport.put("selectedCandidatePairId", CANDIDATE_PAIR_ID);
        transport.put("dtlsRole", "client");
        transport.put("iceRole", "controlling");
        transport.put("iceLocalUsernameFragment", iceUfrag);
        transport.put("iceState", "connected");
        add(stats, timestampUs, "transport", TRANSPORT_ID, transport);
        return new RTCStatsReport(timestampUs, stats);
    }

    private static void add(Map<String, RTCStats> stats, long timestampUs, String type, String id,
            Map<String, Object> members) {
        stats.put(id, new RTCStats(timestampUs, type, id, Collections.unmodifiableMap(members)));
    }

    // ---- SDP reading: just enough to match an answer's m= sections against the offer ----

    /** One m= section: kind, port, mid, direction attribute and candidate lines. */
    private static final class Section {
        final String kind;
        final String port;
        String mid;
        String direction;
        final List<String> candidates = new ArrayList<>();

        Section(String kind, String port) {
            this.kind = kind;
            this.port = port;
        }

        boolean rejected() {
            return "0".equals(port);
        }

        /** Whether the remote side sends media in this section (no attribute means sendrecv). */
        boolean remoteSends() {
            return !rejected() && (direction == null || "sendrecv".equals(direction) || "sendonly".equals(direction));
        }
    }

    /** The m= sections of an SDP text, or null if it is not SDP (it must start with v=0). */
    private static List<Section> parseSections(String sdp) {
        if (sdp == null) {
            return null;
        }
        String[] lines = sdp.trim().split("\r?\n");
        if (lines.length == 0 || !lines[0].trim().equals("v=0")) {
            return null;
        }
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                String[] fields = line.substring(2).split(" ");
                if (fields.length < 4) {
                    return null;
                }
                current = new Section(fields[0], fields[1]);
                sections.add(current);
            } else if (current != null && line.startsWith("a=mid:")) {
                current.mid = line.substring("a=mid:".length());
            } else if (current != null && (line.equals("a=sendrecv") || line.equals("a=sendonly")
                    || line.equals("a=recvonly") || line.equals("a=inactive"))) {
                current.direction = line.substring(2);
            } else if (current != null && line.startsWith("a=candidate:")) {
                current.candidates.add(line.substring(2));
            }
        }
        return sections;
    }

    private static boolean sameSections(List<Section> offer, List<Section> answer) {
        if (offer.size() != answer.size()) {
            return false;
        }
        for (int i = 0; i < offer.size(); i++) {
            Section offered = offer.get(i);
            Section answered = answer.get(i);
            if (!offered.kind.equals(answered.kind)) {
                return false;
            }
            if (answered.mid != null && !answered.mid.equals(offered.mid)) {
                return false;
            }
        }
        return true;
    }

    private static String direction(RtpTransceiver.RtpTransceiverDirection direction) {
        switch (direction) {
            case SEND_ONLY:
                return "sendonly";
            case RECV_ONLY:
                return "recvonly";
            case INACTIVE:
            case STOPPED:
                return "inactive";
            default:
                return "sendrecv";
        }
    }

    private static String stateName(SignalingState state) {
        return state.name().toLowerCase(Locale.US).replace('_', '-');
    }

    private static void line(StringBuilder sdp, String text) {
        sdp.append(text).append("\r\n");
    }

    private static String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return token.toString();
    }

    private static String randomFingerprint() {
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            if (i > 0) {
                fingerprint.append(':');
            }
            fingerprint.append(String.format(Locale.US, "%02X", RANDOM.nextInt(256)));
        }
        return fingerprint.toString();
    }
}
