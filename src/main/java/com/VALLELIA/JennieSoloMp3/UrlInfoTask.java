/*
 * Reads a URL track's tags off the main thread and hands them to a listener. doInBackground passes
 * AssetInfoTask.readTags a step that points the retriever at the URL, and onPostExecute gives the
 * listener whatever readTags returned.
 */
package com.VALLELIA.JennieSoloMp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.function.Consumer;

/**
 * Reads the tags (artist, album, year) of a track at a URL.
 */
public class UrlInfoTask extends TrackInfoTask<String> {

    private final TrackInfoListener listener;

    public UrlInfoTask(TrackInfoListener listener) {

        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... uris) {

        return AssetInfoTask.readTags(new Consumer<MediaMetadataRetriever>() {
            @Override
            public void accept(MediaMetadataRetriever retriever) {
                // Only the first uri is read; the empty map adds no request headers.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo info) {

        listener.onTrackInfoLoaded(info);
    }
}
