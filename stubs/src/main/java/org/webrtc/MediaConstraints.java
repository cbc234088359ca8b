// Stand-in for the org.webrtc Java API (libjingle); its native media engine can't load here.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/** Mandatory and optional key/value constraints. */
public class MediaConstraints {

    /** One constraint. */
    public static class KeyValuePair {
        public final String key;
        public final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
    public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();
}
