/*
 * Works on the IntentService's worker thread, one intent at a time. It reads the track, asset
 * folder and sound type extras, then copies the track's bytes from the assets or from its URL into
 * the public folder for that type. It then inserts a media store row for the copy and makes that
 * row the default of the type. The answer intent carries every extra of the request back, so a
 * receiver can tell which track it concerns. Any IOException or RuntimeException along the way
 * turns the answer into the error action, and the answer is broadcast after the try in both cases.
 */
package com.VALLELIA.JennieSoloMp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it to the public
 * folder of that kind of sound, registers the copy with the media store and sets it as the
 * default of its type. Answers RINGTONE_SET or ERROR (with ERROR_MESSAGE) by local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.VALLELIA.JennieSoloMp3.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public SetRingtoneService() {

        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the type is the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The answer starts as the success action; the catch only swaps its action and adds the
        // message.
        Intent answer = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        try {
            // Any type other than ringtone or notification, alarm included, goes to the alarms
            // folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            File folderFile = Environment.getExternalStoragePublicDirectory(directory);
            // If the folder is still missing after this, opening the copy throws
            // FileNotFoundException, which ends in the error answer below.
            folderFile.mkdirs();
            // The copy is named by the last path segment of the track's uri, so a uri ending in
            // songs/a.mp3 gives a.mp3; an existing file of that name is overwritten.
            File copy = new File(folderFile, Uri.parse(item.uri).getLastPathSegment());
            // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; with a null or empty
            // folder the uri is the asset path itself.
            String assetPath = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            // Tracks that are not assets are downloaded by opening their uri as a URL.
            InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream();
            try {
                OutputStream out = new FileOutputStream(copy);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                }
                finally {
                    // The output is closed before the input, each even when the copy loop throws.
                    out.close();
                }
            }
            finally {
                in.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The row is flagged only as the chosen kind of sound, and never as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null from insert is turned into an IOException so that it answers ERROR like the
            // other failures.
            if (sound == null) throw new IOException("The media store took no " + copy);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        }
        catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the extra is always
            // set.
            answer.setAction(PREFIX + "ERROR").putExtra("com.VALLELIA.JennieSoloMp3.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
