package com.VALLELIA.JennieSoloMp3;

import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's record: track uri to {@link CacheItem}. The service, the loader, the saver and
 * the updater share instances across threads, so every member is synchronized. Status changes are
 * reported to {@link #statusListener}.
 * Its file holds a line a track: uri, file name, saved and status, separated by tabs.
 */
public class AudioCacheMap {

    /** Told when the map has deleted the cached file of a track. */
    public interface DeleteListener {

        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {

        this.deleteListener = deleteListener;
    }

    private CacheItem item(String uri) {

        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** Takes over the other map's items; they replace this map's items for the same tracks. */
    public synchronized void merge(AudioCacheMap other) {

        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized void setProgress(String uri, int progress) {

        item(uri).progress = progress;
    }

    public void setStatus(String uri, CacheItem.Status status) {

        synchronized (this) {
            item(uri).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setSaved(String uri, boolean saved) {

        item(uri).saved = saved;
    }

    /** True when the track's file is saved in the cache. */
    public synchronized boolean contains(String uri) {

        CacheItem item = items.get(uri);
        return item != null && item.saved && item.fileName.length() > 0;
    }

    public synchronized boolean isTracked(String uri) {

        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {

        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {

        return getItem(uri).status;
    }

    /** The absolute path of the track's file, or "" when it has none. */
    public synchronized String getPath(String uri) {

        CacheItem item = items.get(uri);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /** The folder of the cached audio files, in the app's cache. */
    public String getDirectory() {

        return new File(AndromoApplication.getContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /** A file name for the track: the name in its URL, made unique by the URL's hash. */
    public String createFilename(String url) {

        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    public synchronized void setFilename(String url, String name) {

        item(url).fileName = name;
    }

    public synchronized void write(OutputStream out) throws IOException {

        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.saved + "\t" + item.status.name() + "\n");
        }
        writer.flush();
    }

    public synchronized void read(InputStream in) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 4) {
                throw new IOException("Bad audio cache line: " + line);
            }
            CacheItem item = item(fields[0]);
            item.fileName = fields[1];
            item.saved = Boolean.parseBoolean(fields[2]);
            try {
                item.status = CacheItem.Status.valueOf(fields[3]);
            }
            catch (IllegalArgumentException e) {
                throw new IOException("Bad audio cache status: " + fields[3], e);
            }
        }
    }
}
