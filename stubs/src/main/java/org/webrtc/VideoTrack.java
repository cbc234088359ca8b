// Stand-in for the org.webrtc Java API (libjingle); its native media engine can't load here.
package org.webrtc;

/** A video track; renderers get no frames here. */
public class VideoTrack extends MediaStreamTrack {
    VideoTrack() {
    }

    public void addRenderer(VideoRenderer renderer) {
    }
}
