/*
 * Runs one set of screen tests for each of three audio screens through
 * ParameterizedRobolectricTestRunner. A Screen record names each screen's resources and which rows
 * hold a remote file or a live stream. Each test opens the screen through AudioScreen, which taps
 * the launcher on a device whose player and cache services run. The test then taps rows, buttons
 * and menus and waits on the player service, toasts, dialogs and stored preferences. A loopback
 * HTTP server on the fixed port the track arrays point at serves a stream status page; a test can
 * blank that page to make it answer 404. Tests skip remote or stream steps when the row is -1.
 */
package com.VALLELIA.JennieSoloMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    /** One audio screen and what its data holds. */
    static final class Screen {
        /**
         * Resource and file name prefix: used to look up "<name>_track_files" and to build the
         * playlist manager's preference name and the "<name>_playlist.json" file name.
         */
        final String name;
        /**
         * The activity title that AudioScreen.open taps in the launcher.
         */
        final int title;
        final int titles;
        final int descriptions;
        /**
         * Asset folder holding the screen's track1.wav, whose tags the track info test registers.
         */
        final String folder;
        /** The row of a remote track (file or stream), of the live stream, or -1. */
        final int remoteRow;
        /**
         * May equal remoteRow, as for Audio456466 (2 and 2); then the remote-file tag check is
         * skipped and only the stream lookup runs.
         */
        final int streamRow;

        Screen(String name, int title, int titles, int descriptions, String folder, int remoteRow, int streamRow) {
            this.name = name;
            this.title = title;
            this.titles = titles;
            this.descriptions = descriptions;
            this.folder = folder;
            this.remoteRow = remoteRow;
            this.streamRow = streamRow;
        }

        /**
         * The runner's "{0}" name pattern shows this, so each run is labelled with the screen
         * name.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {

        // Audio456356 has -1 for both rows, so every remote and stream step is skipped for it.
        return Arrays.asList(new Object[][] {
                {new Screen("Audio456355", R.string.Audio456355_activity_title, R.array.Audio456355_track_titles,
                        R.array.Audio456355_track_descriptions, "Audio456355/playlist_883350_781143_456355", 3, 4)},
                {new Screen("Audio456356", R.string.Audio456356_activity_title, R.array.Audio456356_track_titles,
                        R.array.Audio456356_track_descriptions, "Audio456356/playlist_883350_781143_456356", -1, -1)},
                {new Screen("Audio456466", R.string.Audio456466_activity_title, R.array.Audio456466_track_titles,
                        R.array.Audio456466_track_descriptions, "Audio456466/playlist_883350_781143_456466", 2, 2)},
        });
    }

    private final Screen screenInfo;

    /**
     * The runner builds one instance per parameter row, each holding one screen's record.
     */
    public AudioScreensTest(Screen screenInfo) {

        this.screenInfo = screenInfo;
    }


    /** The port of the remote tracks the screen's arrays name (http://localhost:8765/...). */
    static final int PORT = 8765;

    private HttpServer server;
    /**
     * Body served at /7.html. The tests expect 12 and 10 in the listeners text and a title ending
     * in "Jennie Live Set". An empty value makes the route answer 404.
     */
    private String statusPage = "<html><body>12,1,30,100,10,128,Jennie Live Set</body></html>";

    @Before
    public void setUp() throws Exception {

        // A fixed port, unlike the cache test's free port, because the screens' track arrays name
        // this address; binding fails if the port is taken.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = statusPage.getBytes();
            // Empty page: status 404 with length -1, and writing the empty array then adds nothing
            // to the body.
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

    private AudioScreen open() throws Exception {

        return AudioScreen.open(screenInfo.title);
    }

    /** What is shared of a row: its title, and the address of a track reached over the network. */
    private String shared(int row) {

        // The Screen record holds no id for the files array, so it is found by name at run time.
        String file = RuntimeEnvironment.getApplication().getResources().getStringArray(RuntimeEnvironment.getApplication()
                .getResources().getIdentifier(screenInfo.name + "_track_files", "array", "com.VALLELIA.JennieSoloMp3"))[row];
        return file.startsWith("http") ? title(row) + " " + file : title(row);
    }

    private String title(int row) {

        return RuntimeEnvironment.getApplication().getResources().getStringArray(screenInfo.titles)[row];
    }

    @Test
    public void theScreenListsTheTracksAndShowsNoTrack() throws Exception {

        AudioScreen screen = open();
        String[] titles = screen.activity.getResources().getStringArray(screenInfo.titles);
        // One row per title, and each row's title text matches its array entry in order.
        assertEquals(titles.length, screen.rows());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], String.valueOf(((android.widget.TextView) screen.row(i).findViewById(R.id.row_title)).getText()));
        }
        // Before any tap the player area shows the no-track text.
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
        screen.until(() -> screen.text(R.id.track_title).equals(title(1)), "the title");
        // Only the tapped row is bold; row 0 stays plain.
        assertTrue(marked(screen.row(1)));
        assertFalse(marked(screen.row(0)));
        // Every track lasts 3000 ms on this device, so after 1100 ms the current time reads 0:01
        // and the total 0:03.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("0:01", screen.text(R.id.time_current));
        assertEquals("0:03", screen.text(R.id.time_total));

        screen.click(R.id.pause);
        screen.until(player::isPaused, "paused");
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        View time = screen.activity.findViewById(R.id.time_current);
        // Two 500 ms steps while paused must leave the current time with different visibility, so
        // the time blinks during a pause.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blinked = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(blinked == time.getVisibility());

        // Resume, then next and previous, checking the title follows and playback continues.
        screen.click(R.id.play);
        screen.until(player::isPlaying, "resumed");
        screen.click(R.id.next);
        screen.until(() -> screen.text(R.id.track_title).equals(title(2)), "the next title");
        screen.click(R.id.prev);
        screen.until(() -> screen.text(R.id.track_title).equals(title(1)) && player.isPlaying(), "the previous title");

        SeekBar seekBar = screen.activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true and 2000 ms; the player must seek to at
        // least 2000 and show 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertTrue(player.getPosition() >= 2000);
        assertEquals("0:02", screen.text(R.id.time_current));

        screen.menu(R.id.stop);
        screen.until(() -> player.getState() == AudioService.PlayerState.Stopped, "stopped");
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playingHereLeavesAnotherScreensListAndControlsAlone() throws Exception {

        AudioScreen screen = open();
        screen.row(0).performClick();
        screen.until(screen.player()::isPlaying, "playing");
        Playlist playing = screen.player().getPlaylist();

        int[] titles = {R.string.Audio456355_activity_title, R.string.Audio456356_activity_title, R.string.Audio456466_activity_title};
        // Picks the next screen in cycle order. For example Audio456466 is index 2, and (2 + 1) %
        // 3 = 0 gives Audio456355, so the other screen always differs from this one.
        int other = titles[(Arrays.asList("Audio456355", "Audio456356", "Audio456466").indexOf(screenInfo.name) + 1) % 3];
        // The same host means the same player service, so the second screen sees a player already
        // busy with another list.
        AudioScreen another = AudioScreen.open(other, screen.host);
        another.host.settle(200);
        assertEquals(another.activity.getString(R.string.no_track), another.text(R.id.track_title));
        assertEquals(View.VISIBLE, another.activity.findViewById(R.id.play).getVisibility());
        assertFalse(marked(another.row(0)));
        assertTrue(screen.player().isPlaying());
        // The player keeps both its playing state and its original playlist.
        assertTrue(screen.player().getPlaylist().isSamePlaylist(playing));
    }

    @Test
    public void anAutoPlayTrackLeavesThePlayingTrackOfThisListAlone() throws Exception {

        // Audio456356 autoplays only while the player prepares, or is paused on another list.
        if (!screenInfo.name.equals("Audio456356")) return;
        AudioScreen screen = open();
        screen.row(0).performClick();
        screen.until(screen.player()::isPlaying, "playing");

        // The screen opens while its playlist manager loads, and takes its list from the manager.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // The preference says LOADING, so the new activity waits for the manager's list; it asks
        // to autoplay row 1.
        Activity again = Robolectric.buildActivity(Audio456356.class,
                new Intent(screen.activity.getIntent()).putExtra("AutoPlayTrack", 1)).setup().get();
        // Starts the manager's load for the new activity so the list arrives while the player
        // already plays row 0 of this list.
        screen.host.start(Audio456356_PlaylistManager.createLoadIntent(again, "Audio456356_playlist.json"));
        android.support.v7.widget.RecyclerView list = again.findViewById(R.id.recycler);
        screen.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, "the list");
        screen.host.settle(200);
        // Autoplay must not move the player off index 0 or stop it.
        assertEquals(0, screen.player().getPlaylist().getCurrentIndex());
        assertTrue(screen.player().isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {

        AudioScreen screen = open();
        // Each button shows its toast; the repeat button also switches to the repeat-one icon.
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) screen.activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // The menu choices come last and override the buttons, so repeat-all and shuffle-off are
        // what must persist.
        screen.menu(R.id.repeat_mode_all);
        screen.menu(R.id.shuffle_mode_off);

        // The choice is kept: a newly opened screen shows it.
        Activity again = Robolectric.buildActivity(screen.activity.getClass()).setup().get();
        android.view.Menu menu = shadowOf(again).getOptionsMenu();
        // Preparing the options menu is what sets the checked states from the kept settings.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenRow() throws Exception {

        AudioScreen screen = open();
        screen.menu(R.id.share);
        // With nothing played, sharing uses row 0's title.
        assertEquals(screen.activity.getString(R.string.listening_to, title(0)), screen.sharedText());

        screen.row(2).performClick();
        screen.until(screen.player()::isPlaying, "playing");
        screen.menu(R.id.share);
        assertEquals(screen.activity.getString(R.string.listening_to, shared(2)), screen.sharedText());

        // A screen with no remote row shares row 0 instead.
        int row = Math.max(screenInfo.remoteRow, 0);
        screen.longPressAndPick(row, R.string.audio_context_menu_share);
        assertEquals(screen.activity.getString(R.string.listening_to, shared(row)), screen.sharedText());
    }

    /** The status the screen's playlist manager stored. */
    private PlaylistStatus managerStatus() {

        // Reads the manager's stored status from its per-screen preferences; valueOf turns the
        // stored name back into the enum.
        String status = RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.VALLELIA.JennieSoloMp3." + screenInfo.name + ".PlaylistManager", 0).getString("STATUS", "UNKNOWN");
        return PlaylistStatus.valueOf(status);
    }

    @Test
    public void refreshExpandsWithTheSpinnerAndTheListIsSavedAndReloaded() throws Exception {

        AudioScreen screen = open();
        android.view.MenuItem refresh = shadowOf(screen.activity).getOptionsMenu().findItem(R.id.refresh);
        // A screen with no remote rows has no refresh item.
        if (screenInfo.remoteRow < 0) {
            // A list of the app's own tracks only is not expandable: no refresh, nothing saved.
            assertNull(refresh);
            // Stopping and settling must not write a playlist file.
            screen.controller.pause().stop();
            screen.host.settle(200);
            assertFalse(screen.activity.getFileStreamPath(screenInfo.name + "_playlist.json").exists());
            return;
        }
        screen.menu(R.id.refresh);
        // While refreshing the item shows a spinner as its action view; it is cleared when done,
        // and the manager's status is then SAVED.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        screen.until(() -> refresh.getActionView() == null, "the spinner to stop");
        assertEquals(PlaylistStatus.SAVED, managerStatus());

        File saved = screen.activity.getFileStreamPath(screenInfo.name + "_playlist.json");
        // Deleting the file first shows that stopping writes it again.
        saved.delete();
        screen.controller.pause().stop();
        screen.until(() -> saved.exists() && managerStatus() == PlaylistStatus.SAVED, "the list saved on stop");
        long savedAt = saved.lastModified();
        // Backdated by 10 s, so any rewrite after the restart shows as a time later than savedAt -
        // 10000.
        saved.setLastModified(savedAt - 10000);
        screen.controller.restart().start().resume();
        // The list is loaded back on restart (the screen then saves it again).
        screen.until(() -> managerStatus() == PlaylistStatus.SAVED && saved.lastModified() > savedAt - 10000
                && screen.rows() == screen.activity.getResources().getStringArray(screenInfo.titles).length, "the list reloaded on restart");
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamStatus() throws Exception {

        // The device's tag reader knows the first track's tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform above keys a descriptor source by its offset, so the metadata registered
        // here matches the source the screen builds from the same asset.
        try (AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd(screenInfo.folder + "/track1.wav")) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jennie");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Solo");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        }
        AudioScreen screen = open();
        screen.longPressAndPick(0, R.string.audio_context_menu_track_info);
        // A progress dialog is shown while the tag lookup runs.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        Dialog info = awaitInfoDialog(screen, title(0));
        assertEquals("Jennie", text(info, R.id.artist_text));
        assertEquals("Solo", text(info, R.id.album_text));
        assertEquals("2023", text(info, R.id.year_text));
        assertEquals(screen.activity.getResources().getStringArray(screenInfo.descriptions)[0], text(info, R.id.description_text));
        // The stream text is empty because its view is not visible for a local track.
        assertEquals("", text(info, R.id.shoutcast_text));
        if (screenInfo.remoteRow >= 0 && screenInfo.remoteRow != screenInfo.streamRow) {
            // A remote file's tags are read from its address.
            String uri = shared(screenInfo.remoteRow).substring(title(screenInfo.remoteRow).length() + 1);
            // Registered under the address with no headers, so a lookup by that address finds the
            // remote artist.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new java.util.HashMap<>()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jennie Remote");
            screen.longPressAndPick(screenInfo.remoteRow, R.string.audio_context_menu_track_info);
            info = awaitInfoDialog(screen, title(screenInfo.remoteRow));
            assertEquals("Jennie Remote", text(info, R.id.artist_text));
        }
        if (screenInfo.streamRow < 0) return;

        // Robolectric prepares a managed dialog only when it creates it, so each stream lookup
        // runs on a newly opened screen.
        AudioScreen streams = open();
        streams.longPressAndPick(screenInfo.streamRow, R.string.audio_context_menu_track_info);
        info = awaitInfoDialog(streams, title(screenInfo.streamRow));
        assertTrue(text(info, R.id.title_text).endsWith("Jennie Live Set"));
        // The listeners text is built from 12 and 10 taken from the status page; the online status
        // must also appear.
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.activity.getString(R.string.metadata_current_listeners, 12, 10)));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.activity.getString(R.string.metadata_status_online)));

        // A status page that cannot be fetched says the stream is offline.
        statusPage = "";
        // With the page blank the server answers 404, and a new screen must report the stream
        // offline.
        AudioScreen again = open();
        again.longPressAndPick(screenInfo.streamRow, R.string.audio_context_menu_track_info);
        info = awaitInfoDialog(again, title(screenInfo.streamRow));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.activity.getString(R.string.metadata_status_offline)));
    }

    @Test
    public void trackInfoWithNoTrackToLookUpSaysSo() throws Exception {

        // The progress dialog comes back without its track, as after the screen was recreated.
        AudioScreen screen = open();
        screen.activity.showDialog(3);
        // Audio456466 shows a no-selection message; the other screens show a generic failure.
        int message = screenInfo.name.equals("Audio456466") ? R.string.error_track_info_no_selection : R.string.unable_to_get_track_info;
        screen.until(() -> screen.activity.getString(message).equals(ShadowToast.getTextOfLatestToast()), "the message");
        // Exactly one toast, so the message is not shown twice.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** Whether a row is marked as the track in play: its title is bold. */
    private static boolean marked(View row) {

        Typeface face = ((TextView) row.findViewById(R.id.row_title)).getTypeface();
        // No typeface counts as unmarked.
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    /** Waits for the info dialog to show the track with the given title. */
    static Dialog awaitInfoDialog(AudioScreen screen, String title) {

        // A one-element array lets the lambda keep the dialog it last checked.
        Dialog[] shown = new Dialog[1];
        // Waits for a showing support AlertDialog whose title starts with the given title,
        // skipping the progress dialog or an earlier info dialog.
        screen.until(() -> (shown[0] = ShadowDialog.getLatestDialog()) instanceof android.support.v7.app.AlertDialog
                && shown[0].isShowing() && text(shown[0], R.id.title_text).startsWith(title), "the info dialog of " + title);
        return shown[0];
    }

    static String text(Dialog dialog, int id) {

        android.widget.TextView view = dialog.findViewById(id);
        // A hidden field counts as empty, so tests can assert "" for fields the dialog hides.
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : "";
    }

    @Test
    public void aTrackBecomesTheRingtoneThroughTheGrantsAndALiveStreamIsRefused() throws Exception {

        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AudioScreen screen = open();
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) screen.activity.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is denied at first, so setting the ringtone must first ask for that
        // grant.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                screen.activity.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        screen.longPressAndPick(0, R.string.audio_context_menu_ringtone);
        // The write-settings grant comes first, from the system's settings screen.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button opens the system's write-settings screen for a result.
        Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.activity.getPackageName(),
                android.app.AppOpsManager.MODE_ALLOWED);
        // The grant is switched to allowed before the result is delivered, as if the person had
        // allowed it there.
        shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission.
        assertEquals(1, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result uses request code 1, the code checked on the permission request just above.
        screen.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});

        // Waits until a default ringtone address is set.
        screen.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_RINGTONE) != null,
                "the ringtone");
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_RINGTONE);
        // Looks up the ringtone's media row by the id taken from the address's last path segment.
        try (Cursor row = screen.activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns._ID}, MediaStore.MediaColumns._ID + "=?",
                new String[] {ringtone.getLastPathSegment()}, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            // The copied track sits in a Ringtones folder with a fixed byte length.
            assertTrue(copy.getParentFile().getPath().endsWith("Ringtones"));
            assertEquals(48044, copy.length());
        }

        if (screenInfo.streamRow >= 0) {
            // A live stream cannot become the alarm sound, and the toast names the alarm sound.
            screen.longPressAndPick(screenInfo.streamRow, R.string.audio_context_menu_alarm_sound);
            assertEquals(screen.activity.getString(R.string.unable_to_set_live_stream, screen.activity.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
        }

        // With no phone radio the ringtone entry is not offered, while the notification sound
        // entry still is.
        shadowOf((TelephonyManager) screen.activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(screen.offers(0, R.string.audio_context_menu_ringtone));
        assertTrue(screen.offers(0, R.string.audio_context_menu_notification_sound));
    }
}
