// Stand-in for the org.webrtc Java API (libjingle); its native media engine can't load here.
package org.webrtc;

import android.opengl.GLSurfaceView;

/** Draws video into a GLSurfaceView; here nothing is drawn. */
public class VideoRendererGui {

    public static void setView(GLSurfaceView surface) {
    }

    /** Returns callbacks for a region given in percent of the view; they ignore frames. */
    public static VideoRenderer.Callbacks create(int x, int y, int width, int height) {
        return new VideoRenderer.Callbacks() {
            @Override
            public void setSize(int width, int height) {
            }

            @Override
            public void renderFrame(VideoRenderer.I420Frame frame) {
            }
        };
    }
}
