package com.VALLELIA.JennieSoloMp3;

/**
 * How the audio screens play remote tracks: streamed from their URL.
 */
public enum PlaybackType {
    /**
     * PodcastPreferences stores this name, so renaming the constant makes stored choices fail to
     * read.
     */
    STREAM
}
