package com.VALLELIA.JennieSoloMp3;

/**
 * What the audio cache knows of one track: its status, whether its file is saved, and the name of
 * that file in the cache directory.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Defaults are NONE, not saved, no file name and progress 0. empty() returns a new one each
     * time, so callers may change it.
     */
    public Status status = Status.NONE;
    public boolean saved;
    public String fileName = "";
    public int progress;

    /** An item for a track the cache does not track. */
    public static CacheItem empty() {

        return new CacheItem();
    }
}
