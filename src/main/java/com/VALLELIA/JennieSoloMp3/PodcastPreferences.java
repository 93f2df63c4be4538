/*
 * Reads the stored playback type from the app's private preferences; when nothing is stored,
 * STREAM is the result.
 */
package com.VALLELIA.JennieSoloMp3;

import android.content.Context;

/**
 * The audio screens' stored playback choices.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlaybackType getPlaybackType(Context context) {

        String name = context.getSharedPreferences("com.VALLELIA.JennieSoloMp3.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYBACK_TYPE", PlaybackType.STREAM.name());
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        return PlaybackType.valueOf(name);
    }
}
