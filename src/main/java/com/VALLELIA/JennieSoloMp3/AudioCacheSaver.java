package com.VALLELIA.JennieSoloMp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under a file name to that file of the app's
 * files, then answers SAVED or ERROR with the file name. It runs in the foreground, since the
 * cache service starts it with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.VALLELIA.JennieSoloMp3.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {

        super("AudioCacheSaver");
    }

    /** The notification of the cache's foreground work, on the channel AudioCacheService made. */
    static Notification foregroundNotification(Context context) {

        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.status_downloading))
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (map == null) {
            result = "ERROR";
        }
        else {
            try {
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
        }
        Intent answer = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
