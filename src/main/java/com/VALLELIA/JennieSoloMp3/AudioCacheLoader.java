package com.VALLELIA.JennieSoloMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file of the app's files into a map, registers that map with
 * AudioCacheService under the file's name, then answers LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.VALLELIA.JennieSoloMp3.extra.FILENAME";
    private static final String BROADCAST = "com.VALLELIA.JennieSoloMp3.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {

        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            InputStream in = openFileInput(filename);
            try {
                AudioCacheMap map = new AudioCacheMap(null);
                map.read(in);
                AudioCacheService.putCacheMap(filename, map);
            }
            finally {
                in.close();
            }
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
