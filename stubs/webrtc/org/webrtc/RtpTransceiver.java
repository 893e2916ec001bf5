// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

/** One media section of the connection: a receive-only video transceiver and its receiver. */
public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        RECV_ONLY
    }

    public static final class RtpTransceiverInit {
        public RtpTransceiverInit(RtpTransceiverDirection direction) {
        }
    }

    private final RtpReceiver receiver;

    RtpTransceiver(RtpReceiver receiver) {
        this.receiver = receiver;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
