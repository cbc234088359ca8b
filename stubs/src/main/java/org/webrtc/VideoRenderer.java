// Stand-in for the org.webrtc Java API (libjingle); its native media engine can't load here.
package org.webrtc;

/** Hands video frames to its callbacks; no frames arrive here. */
public class VideoRenderer {

    /** Frame sink. */
    public interface Callbacks {
        void setSize(int width, int height);
        void renderFrame(I420Frame frame);
    }

    /** One video frame. */
    public static class I420Frame {
    }

    public VideoRenderer(Callbacks callbacks) {
    }
}
