// Stand-in for the org.webrtc Java API (libjingle); its native media engine can't load here.
package org.webrtc;

/** Microphone source; nothing is recorded here. */
public class AudioSource {
    AudioSource() {
    }
}
