package com.VALLELIA.JennieSoloMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio456355Test {

    /** The port of the remote tracks the screen's arrays name (http://localhost:8765/...). */
    static final int PORT = 8765;

    private HttpServer server;
    private String statusPage = "<html><body>12,1,30,100,10,128,Jennie Live Set</body></html>";

    @Before
    public void setUp() throws Exception {

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = statusPage.getBytes();
            exchange.sendResponseHeaders(statusPage.isEmpty() ? 404 : 200, statusPage.isEmpty() ? -1 : page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {

        server.stop(0);
    }

    private static AudioScreen open() throws Exception {

        return AudioScreen.open(R.string.Audio456355_activity_title);
    }

    @Test
    public void theScreenListsTheTracksAndShowsNoTrack() throws Exception {

        AudioScreen screen = open();
        String[] titles = screen.activity.getResources().getStringArray(R.array.Audio456355_track_titles);
        assertEquals(titles.length, screen.rows());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], String.valueOf(((android.widget.TextView) screen.row(i).findViewById(R.id.row_title)).getText()));
        }
        assertEquals(screen.activity.getString(R.string.no_track), screen.text(R.id.track_title));
        // The screen binds the download cache and switches it to its files.
        screen.until(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null, "the cache to connect");
    }

    @Test
    public void aTappedTrackPlaysPausesResumesMovesSeeksAndStops() throws Exception {

        AudioScreen screen = open();
        AudioService player = screen.player();
        screen.row(1).performClick();
        screen.until(player::isPlaying, "playing");
        screen.until(() -> screen.text(R.id.track_title).equals("You and Me"), "the title");
        assertEquals(View.VISIBLE, screen.row(1).findViewById(R.id.now_playing).getVisibility());
        assertEquals(View.INVISIBLE, screen.row(0).findViewById(R.id.now_playing).getVisibility());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("0:01", screen.text(R.id.time_current));
        assertEquals("0:03", screen.text(R.id.time_total));

        screen.click(R.id.pause);
        screen.until(player::isPaused, "paused");
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        View time = screen.activity.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blinked = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(blinked == time.getVisibility());

        screen.click(R.id.play);
        screen.until(player::isPlaying, "resumed");
        screen.click(R.id.next);
        screen.until(() -> screen.text(R.id.track_title).equals("Mantra"), "the next title");
        screen.click(R.id.prev);
        screen.until(() -> screen.text(R.id.track_title).equals("You and Me") && player.isPlaying(), "the previous title");

        SeekBar seekBar = screen.activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertTrue(player.getPosition() >= 2000);
        assertEquals("0:02", screen.text(R.id.time_current));

        screen.menu(R.id.stop);
        screen.until(() -> player.getState() == AudioService.PlayerState.Stopped, "stopped");
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {

        AudioScreen screen = open();
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) screen.activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        screen.menu(R.id.repeat_mode_all);
        screen.menu(R.id.shuffle_mode_off);

        Activity again = Robolectric.buildActivity(Audio456355.class).setup().get();
        android.view.Menu menu = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals("ALL_TRACKS", again.getSharedPreferences("com.VALLELIA.JennieSoloMp3.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenRow() throws Exception {

        AudioScreen screen = open();
        screen.menu(R.id.share);
        assertEquals(screen.activity.getString(R.string.listening_to, "Solo"), screen.sharedText());

        screen.row(2).performClick();
        screen.until(screen.player()::isPlaying, "playing");
        screen.menu(R.id.share);
        assertEquals(screen.activity.getString(R.string.listening_to, "Mantra"), screen.sharedText());

        screen.longPressAndPick(3, R.string.audio_context_menu_share);
        assertEquals(screen.activity.getString(R.string.listening_to, "Solo (Remote) http://localhost:8765/Audio456355/remote.wav"),
                screen.sharedText());
    }

    @Test
    public void refreshExpandsWithTheSpinnerAndTheListIsSavedAndReloaded() throws Exception {

        AudioScreen screen = open();
        android.view.MenuItem refresh = shadowOf(screen.activity).getOptionsMenu().findItem(R.id.refresh);
        screen.host.broadcasts.clear();
        screen.menu(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        screen.until(() -> refresh.getActionView() == null, "the spinner to stop");
        assertEquals(PlaylistStatus.SAVED, Audio456355_PlaylistManager.readStatus(screen.activity));

        File saved = screen.activity.getFileStreamPath("Audio456355_playlist.json");
        saved.delete();
        screen.controller.pause().stop();
        screen.until(() -> saved.exists() && Audio456355_PlaylistManager.readStatus(screen.activity) == PlaylistStatus.SAVED,
                "the list saved on stop");
        Audio456355_PlaylistManager.setCurrentPlaylist(null);
        screen.controller.restart().start().resume();
        // The manager hands the loaded list over as its current one (the screen then saves it again).
        screen.until(() -> Audio456355_PlaylistManager.getCurrentPlaylist() != null, "the list reloaded on restart");
        assertEquals(5, Audio456355_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamStatus() throws Exception {

        // The device's tag reader knows the first track's tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio456355/playlist_883350_781143_456355/track1.wav")) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jennie");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Solo");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        }
        AudioScreen screen = open();
        screen.longPressAndPick(4, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        Dialog info = awaitInfoDialog(screen, "Jennie Radio Live");
        assertTrue(text(info, R.id.title_text).endsWith("Jennie Live Set"));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.activity.getString(R.string.metadata_current_listeners, 12, 10)));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.activity.getString(R.string.metadata_status_online)));
        info.dismiss();

        screen.longPressAndPick(0, R.string.audio_context_menu_track_info);
        info = awaitInfoDialog(screen, "Solo");
        assertEquals("Jennie", text(info, R.id.artist_text));
        assertEquals("Solo", text(info, R.id.album_text));
        assertEquals("2023", text(info, R.id.year_text));
        assertEquals("A short tone at 440 Hz", text(info, R.id.description_text));
        assertEquals("", text(info, R.id.shoutcast_text));

        // A status page that cannot be fetched says the stream is offline. (Robolectric prepares a
        // managed dialog only when it creates it, so this runs on a newly opened screen.)
        statusPage = "";
        AudioScreen again = open();
        again.longPressAndPick(4, R.string.audio_context_menu_track_info);
        info = awaitInfoDialog(again, "Jennie Radio Live");
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.activity.getString(R.string.metadata_status_offline)));
    }

    /** Waits for the info dialog to show the track with the given title. */
    static Dialog awaitInfoDialog(AudioScreen screen, String title) {

        Dialog[] shown = new Dialog[1];
        screen.until(() -> (shown[0] = ShadowDialog.getLatestDialog()) instanceof android.support.v7.app.AlertDialog
                && shown[0].isShowing() && text(shown[0], R.id.title_text).startsWith(title), "the info dialog of " + title);
        return shown[0];
    }

    static String text(Dialog dialog, int id) {

        android.widget.TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : "";
    }

    @Test
    public void aTrackBecomesTheRingtoneThroughTheGrantsAndALiveStreamIsRefused() throws Exception {

        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AudioScreen screen = open();
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) screen.activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                screen.activity.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        screen.longPressAndPick(0, R.string.audio_context_menu_ringtone);
        // The write-settings grant comes first, from the system's settings screen.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.activity.getPackageName(),
                android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission.
        assertEquals(1, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});

        screen.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_RINGTONE) != null,
                "the ringtone");
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = screen.activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns._ID}, MediaStore.MediaColumns._ID + "=?",
                new String[] {ringtone.getLastPathSegment()}, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            assertTrue(copy.getParentFile().getPath().endsWith("Ringtones"));
            assertEquals(48044, copy.length());
        }

        screen.longPressAndPick(4, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.activity.getString(R.string.unable_to_set_live_stream, screen.activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) screen.activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(screen.offers(0, R.string.audio_context_menu_ringtone));
        assertTrue(screen.offers(0, R.string.audio_context_menu_notification_sound));
    }
}
