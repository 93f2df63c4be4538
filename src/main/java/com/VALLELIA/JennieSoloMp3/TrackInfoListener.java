package com.VALLELIA.JennieSoloMp3;

/**
 * Given a track's tags on the main thread; null when they could not be read.
 */
public interface TrackInfoListener {

    /**
     * UrlInfoTask calls this from onPostExecute, so it runs on the main thread and may touch
     * views.
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
