package com.VALLELIA.JennieSoloMp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Reads the tags (artist, album, year) of a track among the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {

        this.listener = listener;
    }

    /** The tags of the source that setSource hands the retriever; null when it has none or cannot be read. */
    static TrackInfo readTags(Consumer<MediaMetadataRetriever> setSource) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource.accept(retriever);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info.artist == null && info.album == null && info.year == null ? null : info;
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
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {

        final AssetFileDescriptor asset = assets[0];
        try {
            try {
                return readTags(new Consumer<MediaMetadataRetriever>() {
                    @Override
                    public void accept(MediaMetadataRetriever retriever) {
                        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                    }
                });
            }
            finally {
                asset.close();
            }
        }
        catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {

        listener.onTrackInfoLoaded(info);
    }
}
