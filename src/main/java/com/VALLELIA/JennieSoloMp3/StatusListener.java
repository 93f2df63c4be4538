package com.VALLELIA.JennieSoloMp3;

/**
 * Told when the cache status of a track changes.
 */
public interface StatusListener {

    /**
     * file is the track whose cache status became status.
     */
    void onStatusChanged(String file, CacheItem.Status status);
}
