package com.VALLELIA.JennieSoloMp3;

import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of a track at a URL.
 */
public class UrlInfoTask extends TrackInfoTask<String> {

    private final TrackInfoListener listener;

    public UrlInfoTask(TrackInfoListener listener) {

        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {

        return AssetInfoTask.readTags(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {

        listener.onTrackInfoLoaded(info);
    }
}
