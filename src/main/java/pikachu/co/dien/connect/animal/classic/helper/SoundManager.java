/*
 * Plays the looping background music, and every call is guarded so that a player that failed to be
 * created makes them all do nothing.
 */
package pikachu.co.dien.connect.animal.classic.helper;

import android.content.Context;
import android.media.MediaPlayer;

import pikachu.co.dien.connect.animal.classic.R;

/** The looping background music. MediaPlayer.create gives null when the music can't be prepared. */
public class SoundManager {
    private final MediaPlayer player;

    public SoundManager(Context context) {
        player = MediaPlayer.create(context, R.raw.music);
        if (player != null) {
            player.setLooping(true);
        }
    }

    public void play() {
        if (player != null) {
            player.start();
        }
    }

    public void pause() {
        // Pausing checks isPlaying first, so it also covers a missing player.
        if (isPlaying()) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void toggleEffects() {
        // Switches the music itself, pausing it if it is playing and otherwise starting or
        // resuming it.
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
        }
    }
}
