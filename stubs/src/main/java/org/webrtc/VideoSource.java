// Stand-in for the org.webrtc Java API (libjingle); its native media engine can't load here.
package org.webrtc;

/** Camera source; nothing is captured here. */
public class VideoSource {
    VideoSource() {
    }

    public void dispose() {
    }
}
