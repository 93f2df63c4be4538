package com.VALLELIA.JennieSoloMp3;

/**
 * The audio download cache as its clients hold it; AudioCacheService is the one that does the work.
 */
public interface AudioCacheControl {
}
