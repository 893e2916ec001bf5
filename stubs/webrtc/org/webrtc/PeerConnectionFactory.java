// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

import android.content.Context;

/** Creates stand-in peer connections; the settings it is given change nothing. */
public class PeerConnectionFactory {
    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            Builder() {
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private Builder() {
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Does nothing in this stub, so a factory can be built without calling it first; in WebRTC,
     * initialize loads the native library, and building a factory before it throws.
     */
    public static void initialize(InitializationOptions options) {
    }

    public PeerConnection createPeerConnection(
            PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        PeerConnection connection = new PeerConnection(rtcConfig, observer);
        StubWebRtc.register(connection);
        return connection;
    }

    public void dispose() {
    }
}
