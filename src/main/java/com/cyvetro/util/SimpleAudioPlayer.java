package com.cyvetro.util;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Singleton that plays raw sound resources: any number of one-shot sounds, plus one music track
 * (such as a ring tone) that can loop until it is stopped. setActivityContext must be called
 * before anything is played.
 */
public class SimpleAudioPlayer {

    private static SimpleAudioPlayer instance = null;

    private Context context;

    /** the current music track, null when none is playing or paused */
    private MediaPlayer musicPlayer;

    private int musicResId;

    public static synchronized SimpleAudioPlayer getInstance() {
        if (instance == null)
            instance = new SimpleAudioPlayer();
        return instance;
    }

    /**
     * Context the sound resources are loaded from.
     */
    public void setActivityContext(Context context) {
        this.context = context;
    }

    /**
     * Plays the sound once; its player is released when it completes. MediaPlayer.create returns
     * null for a sound that cannot be loaded, and then nothing plays.
     */
    public void playAudio(int rawId) {
        MediaPlayer player = MediaPlayer.create(context, rawId);
        if (player == null)
            return;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    /**
     * Starts the music track, looping it when loop is true. Any other track is stopped first; a
     * paused track of the same sound resumes where it was paused.
     */
    public synchronized void playMusic(int rawId, boolean loop) {
        if (musicPlayer != null && musicResId == rawId && !musicPlayer.isPlaying()) {
            musicPlayer.setLooping(loop);
            musicPlayer.start();
            return;
        }
        stopMusic(false);

        musicPlayer = MediaPlayer.create(context, rawId);
        if (musicPlayer == null)
            return;
        musicResId = rawId;
        musicPlayer.setLooping(loop);
        musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // a track that does not loop ends here
                synchronized (SimpleAudioPlayer.this) {
                    if (mp == musicPlayer)
                        musicPlayer = null;
                }
                mp.release();
            }
        });
        musicPlayer.start();
    }

    /**
     * Stops the music track. With pause true it is only paused, so the next playMusic of the same
     * sound resumes it; with false it is stopped and released. Does nothing when no track is set.
     */
    public synchronized void stopMusic(boolean pause) {
        if (musicPlayer == null)
            return;
        if (pause) {
            if (musicPlayer.isPlaying())
                musicPlayer.pause();
        } else {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
    }
}
