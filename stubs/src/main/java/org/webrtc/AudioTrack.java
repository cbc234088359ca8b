// Stand-in for the org.webrtc Java API (libjingle); its native media engine can't load here.
package org.webrtc;

/** An audio track. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {
    }
}
