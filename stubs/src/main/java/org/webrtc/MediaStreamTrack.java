// Stand-in for the org.webrtc Java API (libjingle); its native media engine can't load here.
package org.webrtc;

/** A track that can be enabled and disabled; tracks start enabled. */
public class MediaStreamTrack {
    private boolean enabled = true;

    MediaStreamTrack() {
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void dispose() {
    }
}
