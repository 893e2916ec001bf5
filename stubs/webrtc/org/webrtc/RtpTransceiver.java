// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

/** One media section of the connection: its kind, direction, mid (set by the first offer) and receiver. */
public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV,
        SEND_ONLY,
        RECV_ONLY,
        INACTIVE,
        STOPPED
    }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    final MediaStreamTrack.MediaType mediaType;
    final RtpTransceiverDirection direction;
    private final RtpReceiver receiver;
    /** Assigned on the signaling thread when the first offer includes this transceiver. */
    String mid;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction, RtpReceiver receiver) {
        this.mediaType = mediaType;
        this.direction = direction;
        this.receiver = receiver;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    boolean receives() {
        return direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.RECV_ONLY;
    }
}
