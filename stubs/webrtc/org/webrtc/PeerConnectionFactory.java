// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

import android.content.Context;

/**
 * Creates stand-in peer connections. Keeps the real rules: initialize() first (once per process is
 * enough), no use after dispose(), and createPeerConnection returns null when an ICE server URL is
 * not stun:, stuns:, turn: or turns:, or a TURN server lacks a username or password.
 */
public class PeerConnectionFactory {
    private static volatile InitializationOptions initializedWith;

    public static class InitializationOptions {
        final Context applicationContext;
        final boolean enableInternalTracer;

        private InitializationOptions(Context applicationContext, boolean enableInternalTracer) {
            this.applicationContext = applicationContext;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private boolean enableInternalTracer;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, enableInternalTracer);
            }
        }
    }

    public static class Builder {
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initializedWith == null) {
                throw new IllegalStateException(
                        "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(videoEncoderFactory, videoDecoderFactory);
        }
    }

    final VideoEncoderFactory videoEncoderFactory;
    final VideoDecoderFactory videoDecoderFactory;
    private volatile boolean disposed;

    private PeerConnectionFactory(VideoEncoderFactory videoEncoderFactory, VideoDecoderFactory videoDecoderFactory) {
        this.videoEncoderFactory = videoEncoderFactory;
        this.videoDecoderFactory = videoDecoderFactory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void initialize(InitializationOptions options) {
        if (options.applicationContext == null) {
            throw new IllegalArgumentException("Application context cannot be null for ContextUtils.initialize.");
        }
        initializedWith = options;
    }

    public PeerConnection createPeerConnection(
            PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
        if (observer == null) {
            return null;
        }
        for (PeerConnection.IceServer server : rtcConfig.iceServers) {
            String problem = iceServerProblem(server);
            if (problem != null) {
                System.err.println(
                        "PeerConnectionFactory (test stand-in): " + problem + "; no peer connection created");
                return null;
            }
        }
        PeerConnection connection = new PeerConnection(rtcConfig, observer);
        StubWebRtc.register(connection);
        return connection;
    }

    public void dispose() {
        disposed = true;
    }

    private static String iceServerProblem(PeerConnection.IceServer server) {
        for (String url : server.urls) {
            int colon = url == null ? -1 : url.indexOf(':');
            String scheme = colon < 0 ? "" : url.substring(0, colon);
            String host = colon < 0 ? "" : url.substring(colon + 1).split("\\?")[0];
            boolean turn = scheme.equals("turn") || scheme.equals("turns");
            if (!turn && !scheme.equals("stun") && !scheme.equals("stuns")) {
                return "invalid ICE server URL " + url;
            }
            if (host.isEmpty() || host.startsWith(":")) {
                return "ICE server URL without a host: " + url;
            }
            if (turn && (server.username == null || server.username.isEmpty()
                    || server.password == null || server.password.isEmpty())) {
                return "TURN server with empty username or password: " + url;
            }
        }
        return null;
    }
}
