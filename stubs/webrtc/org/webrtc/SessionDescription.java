// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

import java.util.Locale;

/** An SDP text and whether it is an offer or an answer. */
public class SessionDescription {
    public enum Type {
        OFFER,
        PRANSWER,
        ANSWER,
        ROLLBACK;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
