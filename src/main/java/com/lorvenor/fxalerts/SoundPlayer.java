/*
 * A single shared instance owns at most one MediaPlayer. play() releases the previous one first,
 * then finds the name among the raw resources, and stop() releases the current player.
 */
package com.lorvenor.fxalerts;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays one alert sound at a time, looping until stop().
 */
public class SoundPlayer {
    private static final SoundPlayer INSTANCE = new SoundPlayer();
    private final String TAG = SoundPlayer.class.getName();
    private MediaPlayer player;

    public static SoundPlayer getInstance() {
        return INSTANCE;
    }

    /** Plays res/raw/&lt;fileName&gt;; an unknown name plays nothing. */
    public void play(Context context, String fileName) {
        // Stopping first keeps two sounds from overlapping and frees the old player.
        stop();
        int resId = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
        // getIdentifier returns 0 when no raw resource has that name.
        if (resId == 0) {
            Log.w(TAG, "no sound " + fileName);
            return;
        }
        player = MediaPlayer.create(context, resId);
        // MediaPlayer.create returns null on failure; player then stays null, and stop() does
        // nothing.
        if (player != null) {
            player.setLooping(true);
            player.start();
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
