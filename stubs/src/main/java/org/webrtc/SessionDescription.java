// Stand-in for the org.webrtc Java API (libjingle); its native media engine can't load here.
package org.webrtc;

import java.util.Locale;

/** An offer or answer and its SDP text. */
public class SessionDescription {

    public enum Type {
        OFFER, ANSWER;

        /** "offer" or "answer". */
        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
