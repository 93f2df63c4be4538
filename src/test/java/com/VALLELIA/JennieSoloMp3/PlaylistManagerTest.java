/*
 * Runs the same checks against each of three playlist manager services, reaching each one through
 * its action prefix, its static current-playlist accessors and its own resource arrays. A test
 * seeds the manager's current playlist, sends an EXPAND, LOAD, SAVE or CANCEL intent through a
 * fresh ServiceHost, and waits for the broadcast the manager answers with; a STATUS extra, or the
 * STATUS stored in the manager's SharedPreferences, then tells which outcome occurred. The expand
 * test also hands the result to AudioService, tying the manager's current playlist to what the
 * player plays. Save then load must round-trip id, folder and items, a too-old or absent file must
 * not load, and cancelling or saving nothing must come back as errors.
 */
package com.VALLELIA.JennieSoloMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String X = "com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** One screen's manager, reached by the names that manager defines. */
    private static final class Manager {
        final String screen;
        final Class<? extends android.app.Service> type;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> getCurrent;
        final String prefix;

        Manager(String screen, Class<? extends android.app.Service> type, Consumer<Playlist> setCurrent,
                Supplier<Playlist> getCurrent, String prefix) {
            this.screen = screen;
            this.type = type;
            this.setCurrent = setCurrent;
            this.getCurrent = getCurrent;
            this.prefix = prefix;
        }

        /**
         * The saved file is named after the screen, so each manager writes its own file.
         */
        String file() {
            return screen + "_playlist.json";
        }
    }

    private static final Manager[] MANAGERS = {
            new Manager("Audio456355", Audio456355_PlaylistManager.class, Audio456355_PlaylistManager::setCurrentPlaylist,
                    Audio456355_PlaylistManager::getCurrentPlaylist, Audio456355_PlaylistManager.getActionPrefix()),
            new Manager("Audio456356", Audio456356_PlaylistManager.class, Audio456356_PlaylistManager::setCurrentPlaylist,
                    Audio456356_PlaylistManager::getCurrentPlaylist, Audio456356_PlaylistManager.getActionPrefix()),
            new Manager("Audio456466", Audio456466_PlaylistManager.class, Audio456466_PlaylistManager::setCurrentPlaylist,
                    Audio456466_PlaylistManager::getCurrentPlaylist, Audio456466_PlaylistManager.getActionPrefix()),
    };

    /**
     * The host is built with the five broadcast actions a manager answers with, all under its
     * prefix.
     */
    private ServiceHost host(Manager manager) {

        String b = manager.prefix + "broadcast.";
        return new ServiceHost(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED", b + "PLAYLIST_SAVED", b + "ERROR");
    }

    private int array(Manager manager, String kind) {

        // Looks up arrays named like "<screen>_track_titles" at run time; getIdentifier returns 0
        // when no such array exists.
        return app.getResources().getIdentifier(manager.screen + "_track_" + kind, "array", app.getPackageName());
    }

    /** Seeds the manager as a screen does, then asks it to expand from the screen's arrays and save. */
    private Intent expand(Manager manager) {

        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        // The seed's storageKey and playlistId reappear in the expanded playlist, which the expand
        // test checks as its folder and as the PLAYLIST_ID extra.
        seed.storageKey = manager.screen + "/folder";
        seed.playlistId = "com.VALLELIA.JennieSoloMp3." + manager.screen;
        manager.setCurrent.accept(seed.build());
        return new Intent(manager.prefix + "action.EXPAND", null, app, manager.type)
                .putExtra(X + "FILES_RES_ID", array(manager, "files")).putExtra(X + "TITLES_RES_ID", array(manager, "titles"))
                .putExtra(X + "DESCRIPTIONS_RES_ID", array(manager, "descriptions")).putExtra(X + "TRACK_TYPES_RES_ID", array(manager, "types"))
                .putExtra(X + "FILENAME", manager.file()).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private String storedStatus(Manager manager) {

        // The preference file name is the prefix without its last character, the separator that
        // "broadcast." is appended after; e.g. a prefix "a.B." reads the file "a.B".
        return app.getSharedPreferences(manager.prefix.substring(0, manager.prefix.length() - 1), 0).getString("STATUS", null);
    }

    @Test
    public void expandBuildsFromTheArraysSavesAndLoadsBackEqual() {

        for (Manager manager : MANAGERS) {
            ServiceHost host = host(manager);
            // One EXPAND with SAVE_AFTER_EXPANDING yields both PLAYLIST_EXPANDED and
            // PLAYLIST_SAVED and leaves SAVED as the stored status.
            host.start(expand(manager));
            assertEquals("com.VALLELIA.JennieSoloMp3." + manager.screen,
                    host.await(manager.prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
            host.await(manager.prefix + "broadcast.PLAYLIST_SAVED");
            assertEquals("SAVED", storedStatus(manager));
            Playlist expanded = manager.getCurrent.get();
            String[] titles = app.getResources().getStringArray(array(manager, "titles"));
            assertEquals(titles.length, expanded.size());
            assertEquals(titles[titles.length - 1], expanded.getItem(titles.length - 1).title);
            assertEquals(manager.screen + "/folder", expanded.folder);

            // The player is handed the expanded playlist, so a PLAY of an added track by the playlist's id plays it.
            AudioService player = host.service(AudioService.class);
            // Only the playlist id and a track index go to the player; getting back the same
            // instance shows the player found the manager's expanded playlist by that id.
            host.start(new Intent(player.getPlayAction(), null, app, AudioService.class)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, expanded.playlistId).putExtra(AudioService.EXTRA_TRACK_INDEX, titles.length - 1));
            assertSame(expanded, player.getPlaylist());
            assertEquals(titles.length - 1, expanded.getCurrentIndex());

            // Clearing the current playlist first means a non-null result afterwards can only come
            // from the LOAD reading the saved file.
            manager.setCurrent.accept(null);
            host.start(new Intent(manager.prefix + "action.LOAD", null, app, manager.type).putExtra(X + "FILENAME", manager.file()));
            host.await(manager.prefix + "broadcast.PLAYLIST_LOADED");
            // A successful load changes the stored status from SAVED to FRESH.
            assertEquals("FRESH", storedStatus(manager));
            Playlist loaded = manager.getCurrent.get();
            assertEquals(expanded.playlistId, loaded.playlistId);
            assertEquals(expanded.folder, loaded.folder);
            assertEquals(expanded.size(), loaded.size());
            for (int i = 0; i < loaded.size(); i++) {
                // Items are compared field by field, uri, title and source, since the loaded
                // playlist is a different object.
                assertEquals(expanded.getItem(i).uri, loaded.getItem(i).uri);
                assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
                assertEquals(expanded.getItem(i).source, loaded.getItem(i).source);
            }
        }
    }

    @Test
    public void aStaleOrMissingPlaylistIsNotLoaded() throws Exception {

        for (Manager manager : MANAGERS) {
            ServiceHost host = host(manager);
            host.start(expand(manager));
            host.await(manager.prefix + "broadcast.PLAYLIST_SAVED");
            manager.setCurrent.accept(null);
            // Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE_MILLISECS given to
            // the next LOAD, so that load must report STALE.
            Thread.sleep(5);

            host.start(new Intent(manager.prefix + "action.LOAD", null, app, manager.type)
                    .putExtra(X + "FILENAME", manager.file()).putExtra(X + "MAX_AGE_MILLISECS", 1L));
            assertEquals("STALE", host.await(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
            // A stale file does not replace the cleared current playlist.
            assertNull(manager.getCurrent.get());

            // Clearing keeps the await below from returning the STALE broadcast again.
            host.broadcasts.clear();
            // A file name that was never saved yields NOT_FOUND.
            host.start(new Intent(manager.prefix + "action.LOAD", null, app, manager.type).putExtra(X + "FILENAME", "none.json"));
            assertEquals("NOT_FOUND", host.await(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        }
    }

    @Test
    public void afterCancelTheManagerReportsItsWorkCancelled() {

        for (Manager manager : MANAGERS) {
            ServiceHost host = host(manager);
            // The CANCEL is sent before the EXPAND, yet the expand still ends in an ERROR carrying
            // CANCELLED_EXPANDING.
            host.start(new Intent(manager.prefix + "action.CANCEL", null, app, manager.type));
            host.start(expand(manager));
            assertEquals("CANCELLED_EXPANDING", host.await(manager.prefix + "broadcast.ERROR").getStringExtra(X + "STATUS"));
            // No PLAYLIST_EXPANDED broadcast may appear among those the host recorded.
            assertNull(host.broadcasts.stream().filter(b -> b.getAction().endsWith("PLAYLIST_EXPANDED")).findFirst().orElse(null));
        }
    }

    @Test
    public void savingWithoutAPlaylistIsAnError() {

        for (Manager manager : MANAGERS) {
            ServiceHost host = host(manager);
            manager.setCurrent.accept(null);
            // With no current playlist, SAVE answers with an ERROR whose status is ERROR_SAVING.
            host.start(new Intent(manager.prefix + "action.SAVE", null, app, manager.type).putExtra(X + "FILENAME", manager.file()));
            assertEquals("ERROR_SAVING", host.await(manager.prefix + "broadcast.ERROR").getStringExtra(X + "STATUS"));
        }
    }
}
