package com.VALLELIA.JennieSoloMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in an audio cache file other than the one in use: the track (KEY) is
 * marked downloaded and saved with the file at PATH, and the file is written back. Answers SAVED or
 * ERROR with the request's extras. It runs in the foreground, since the cache service starts it
 * with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.VALLELIA.JennieSoloMp3.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {

        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.KEY");
        String path = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    InputStream in = openFileInput(filename);
                    try {
                        map.read(in);
                    }
                    finally {
                        in.close();
                    }
                }
                catch (FileNotFoundException e) {
                    // A cache file not written yet starts out empty.
                }
            }
            map.setFilename(key, new File(path).getName());
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                map.write(out);
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
