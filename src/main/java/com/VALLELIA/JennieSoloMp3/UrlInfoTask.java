package com.VALLELIA.JennieSoloMp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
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

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {

        listener.onTrackInfoLoaded(info);
    }
}
