// Stand-in for the org.webrtc Java API (libjingle); its native media engine can't load here.
package org.webrtc;

/** Camera capturer; no camera is opened here. */
public class VideoCapturer {
    VideoCapturer() {
    }

    /** Returns a capturer for any device name. */
    public static VideoCapturer create(String deviceName) {
        return new VideoCapturer();
    }
}
