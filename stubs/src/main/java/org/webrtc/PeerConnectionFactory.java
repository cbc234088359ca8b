// Stand-in for the org.webrtc Java API (libjingle); its native media engine can't load here.
// Only the members the app calls; media objects are plain Java objects and nothing touches the network.
package org.webrtc;

import android.content.Context;

import java.util.List;

/** Creates peer connections, streams, sources and tracks. */
public class PeerConnectionFactory {

    /** Nothing to load here; always succeeds. */
    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo) {
        return true;
    }

    public PeerConnectionFactory() {
    }

    /** Returns a connection that reports to the given observer. */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream();
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    public void dispose() {
    }
}
