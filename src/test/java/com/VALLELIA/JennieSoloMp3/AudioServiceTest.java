/*
 * Drives AudioService through explicit intents started by a ServiceHost and checks the state
 * broadcasts it sends back while a playlist built from the Audio456356 resource arrays plays.
 * Robolectric's ShadowMediaPlayer is set so every track runs 3000 ms, and finishTrack advances the
 * main looper past that length to make a track end. Each helper clears the host's recorded
 * broadcasts before acting, so the next await matches only what that step caused. The tests cover
 * how repeat mode and shuffle choose the next track and how a track that fails to open is
 * reported.
 */
package com.VALLELIA.JennieSoloMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.VALLELIA.JennieSoloMp3.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {

        // The device's player: every track lasts 3 s and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The host is given the state and error broadcast actions, the two this class waits for.
        host = new ServiceHost(P + "broadcast.STATE_CHANGED", P + "broadcast.ERROR");
        service = host.service(AudioService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.storageKey = "Audio456356/playlist_883350_781143_456356";
        expander.playlistId = "test";
        playlist = expander.fromResources(app, R.array.Audio456356_track_files, R.array.Audio456356_track_titles,
                R.array.Audio456356_track_descriptions, R.array.Audio456356_track_types).build();
        // setPlaylist runs before any command, so every PLAY in the tests indexes into this
        // playlist.
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {

        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) intent.putExtra(P + "extra.TRACK_INDEX", index);
        // Clearing before the start means a later awaitState cannot match a state broadcast left
        // from an earlier step, such as the Playing sent before a track ended.
        host.broadcasts.clear();
        host.start(intent);
    }

    private void awaitState(AudioService.PlayerState state) {

        // Matches only STATE_CHANGED broadcasts whose STATE extra equals the enum constant's name,
        // e.g. "Stopped" for PlayerState.Stopped.
        host.await(intent -> (P + "broadcast.STATE_CHANGED").equals(intent.getAction())
                && state.name().equals(intent.getStringExtra(P + "extra.STATE")));
    }

    private void finishTrack() {

        host.broadcasts.clear();
        // 3100 ms is just past the 3000 ms every track lasts, so the playing track reaches its end
        // while any track started after it is still playing.
        ShadowLooper.idleMainLooper(3100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {

        // With the repeat mode left as setUp made it, the end of track 2 stops playback instead of
        // moving on.
        send(service.getPlayAction(), 2);
        awaitState(AudioService.PlayerState.Playing);
        finishTrack();
        awaitState(AudioService.PlayerState.Stopped);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        awaitState(AudioService.PlayerState.Playing);
        // Under ALL_TRACKS the end of track 2 starts playback again at index 0, as the assertion
        // below checks.
        finishTrack();
        awaitState(AudioService.PlayerState.Playing);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the current track, so after track 0 ends the index is still 0.
        finishTrack();
        awaitState(AudioService.PlayerState.Playing);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void inShuffleModeEachTrackPlaysOnceBeforeTheListEnds() {

        // Shuffle is switched on and the order reshuffled while the current index is 0, before the
        // first PLAY.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        playlist.shuffle();
        send(service.getPlayAction(), 0);
        awaitState(AudioService.PlayerState.Playing);
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // Each of the remaining size - 1 track ends must land on an index not yet played; Set.add
        // returns false for a repeat and fails the assertion. With 3 tracks, two ends each add a
        // new index, so all three are seen.
        for (int i = 1; i < playlist.size(); i++) {
            finishTrack();
            awaitState(AudioService.PlayerState.Playing);
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        // Once every track has played, one more end stops the player rather than starting another
        // round.
        finishTrack();
        awaitState(AudioService.PlayerState.Stopped);
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAsAnError() {

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.storageKey = "no/such/folder";
        // The single track sits under a folder key with no files, so opening it fails.
        service.setPlaylist(expander.addTracks(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""},
                new String[] {"audio"}).build());
        send(service.getPlayAction(), 0);
        // The message is the error_playing_track string formatted with the track's title, and the
        // service must be left in the Stopped state.
        assertEquals(app.getString(R.string.error_playing_track, "Missing"),
                host.await(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }
}
