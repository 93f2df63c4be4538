/*
 * Keeps one MediaPlayer, made by the first playTrack and reused through reset, and a state that
 * setState copies into the playlist, a state broadcast and the foreground notification. Commands
 * arrive as start intents sorted by onStartCommand or as calls from a bound screen, and all of
 * them end in play, playTrack, pause or stop. A PLAY for a playlist the service does not hold
 * waits in pendingPlay while the playlist's manager loads it. The static onPlaylistLoaded hook
 * then replays it on the main thread. After that, MediaPlayer's callbacks drive playback:
 * onPrepared starts the track, onCompletion moves on or stops, and onError resets.
 */
package com.VALLELIA.JennieSoloMp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays the playlist a screen hands it with MediaPlayer, an asset track from the
 * playlist's folder and any other track from its URL. At the end of a track it moves on by the
 * playlist's repeat and shuffle modes. It tells the screens what it does through local broadcasts
 * and shows a notification while it plays. Screens bind to it (ServiceBinder) and send it the
 * actions it hands out.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.VALLELIA.JennieSoloMp3.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running player, which the playlist managers' hooks reach. */
    private static volatile AudioService instance;
    /** The playlist a manager loaded last. */
    private static volatile Playlist loadedPlaylist;

    /** The track a PLAY without a track index starts from. */
    public int startIndex;

    /**
     * Lets onPlaylistLoaded, which runs on a manager's worker thread, hand playPending to the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    /**
     * Null until the first playTrack and released only in onDestroy; code that touches it first
     * checks state, which leaves Stopped only after playTrack has made the player.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private boolean autoStart;
    /** A PLAY that waits for its playlist to be loaded by its manager. */
    private Intent pendingPlay;

    /** Called by a playlist manager, on its worker thread, with the playlist it loaded. */
    static void onPlaylistLoaded(final Playlist playlist) {

        // Stored before the instance check, so a PLAY that comes later can find the playlist in
        // play(); the post only serves a PLAY already waiting.
        loadedPlaylist = playlist;
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    /** Called by a playlist manager, on its worker thread, with the expanded playlist that replaces its current one. */
    static void onPlaylistExpanded(Playlist expanded) {

        // Only the stored copy changes; play() picks it up only when the service does not already
        // hold a playlist with the same id.
        loadedPlaylist = expanded;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android 8.0 on; the notification in setState is posted
        // to this channel, and low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {

        // Cleared first, so the static hooks stop posting work to a service that is going away.
        instance = null;
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or an action not listed here does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // When advance reports false, no new track is started.
            if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) playTrack(playlist.getCurrentIndex());
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.moveToPrevious();
                // Whatever index moveToPrevious leaves, that track is prepared again from its
                // start.
                playTrack(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the system does not recreate the service with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * These getters let a bound screen build the start intents that onStartCommand recognises.
     */
    public String getPlayAction() {

        return ACTION_PLAY;
    }

    public String getPauseAction() {

        return ACTION_PAUSE;
    }

    public String getStopAction() {

        return ACTION_STOP;
    }

    public String getPrevAction() {

        return ACTION_PREVIOUS;
    }

    public String getNextAction() {

        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {

        return playlist;
    }

    /** Takes a playlist; with auto start on, it plays from startIndex at once. */
    public void setPlaylist(Playlist playlist) {

        this.playlist = playlist;
        // An index playTrack cannot use falls back to the first track.
        if (autoStart && playlist != null) playTrack(startIndex);
    }

    public void setAutoStart(boolean autoStart) {

        this.autoStart = autoStart;
    }

    public PlayerState getState() {

        return state;
    }

    public boolean isPlaying() {

        return state == PlayerState.Playing;
    }

    public boolean isPaused() {

        return state == PlayerState.Paused;
    }

    /** True while a track is being prepared or played; a paused track is not active. */
    public boolean isActive() {

        return state == PlayerState.Preparing || state == PlayerState.Playing;
    }

    public boolean isPreparing() {

        return state == PlayerState.Preparing;
    }

    public boolean isStopped() {

        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {

        AudioItem item = getCurrentItem();
        // Checks isPlaying, so a paused or preparing live stream does not count.
        return isPlaying() && item != null && item.source.isLiveStream();
    }

    public boolean hasTrack() {

        return !isStopped() && getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {

        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The title of the track in play, or "" when none is. */
    public String getTitle() {

        return hasTrack() ? getCurrentItem().title : "";
    }

    /** The position in the track in milliseconds, -1 when no track is ready. */
    public int getPosition() {

        // The player only reports a position once prepared, which only Playing and Paused
        // guarantee.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in milliseconds, -1 when unknown. */
    public int getDuration() {

        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {

        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            // Screens get the position they asked for, not a position read back from the player.
            broadcaster.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {

        // With no playlist these report the default modes.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {

        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {

        // Ignored while no playlist is held.
        if (playlist != null) playlist.repeatMode = mode;
    }

    private void play(Intent intent) {

        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY with no id, or with the id of the held playlist, plays from the held one; any
        // other id switches playlists.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            Playlist loaded = loadedPlaylist;
            if (loaded != null && playlistId.equals(loaded.playlistId)) {
                playlist = loaded;
            }
            else {
                // The playlist is not here: its manager loads it, and onPlaylistLoaded plays on.
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the PLAY is dropped. With one, it is parked until
                // onPlaylistLoaded, and a cancelled load intent drops it as well.
                if (load != null) {
                    pendingPlay = intent;
                    try {
                        load.send();
                    }
                    catch (PendingIntent.CanceledException e) {
                        pendingPlay = null;
                    }
                }
                // Nothing plays yet: playPending reruns this method once the playlist arrives.
                return;
            }
        }
        // Example: with no index extra and startIndex 3, track 3 is asked for.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        // Resumes when the paused track is the one asked for; any other index, or a stopped or
        // preparing player, prepares the track anew.
        if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
            player.start();
            setState(PlayerState.Playing);
        }
        else {
            playTrack(index);
        }
    }

    private void playPending(Playlist loaded) {

        Intent waiting = pendingPlay;
        // Matches by id, so loading some other playlist leaves the PLAY waiting.
        if (waiting != null && loaded != null && loaded.playlistId.equals(waiting.getStringExtra(EXTRA_PLAYLIST_ID))) {
            // Cleared before replaying, since play may park the intent again if loadedPlaylist
            // changed in the meantime.
            pendingPlay = null;
            play(waiting);
        }
    }

    private void playTrack(int index) {

        if (playlist == null || playlist.size() == 0) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        // Any index that isValidIndex rejects plays the first track instead.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        AudioItem item = playlist.getCurrentItem();
        // Listeners are set only once, when the player is created.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // Reset returns the player to idle from any state (playing, paused, prepared or failed),
        // which setDataSource requires.
        player.reset();
        // Set before the broadcasts, so receivers that read the state see Preparing.
        setState(PlayerState.Preparing);
        broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        broadcaster.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
        try {
            if (item.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty folder
                // opens the uri as it is.
                String path = playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor asset = getAssets().openFd(path);
                try {
                    // An asset is a range inside the package file, so the offset and length are
                    // passed too; the descriptor may be closed once setDataSource returns.
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
                finally {
                    asset.close();
                }
            }
            else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared starts playback, or onError reports a failure.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            error(getString(R.string.error_playing_track, item.title));
        }
    }

    private void pause() {

        // A pause only works while playing; while preparing, the track still starts once it is
        // ready.
        if (isPlaying()) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {

        // The reset is skipped when already stopped, but the state is still set and broadcast.
        if (player != null && !isStopped()) {
            player.reset();
        }
        setState(PlayerState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        // advance applies the playlist's repeat and shuffle modes; false ends playback.
        if (playlist != null && playlist.advance(Playlist.Advance.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

        AudioItem item = getCurrentItem();
        error(getString(R.string.error_playing_track, item != null ? item.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void error(String message) {

        // The player is kept and reset, so the next playTrack can reuse it.
        if (player != null) player.reset();
        setState(PlayerState.Stopped);
        broadcaster.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private Intent broadcast(String action) {

        // LocalBroadcastManager matches categories, so a receiver's filter must list
        // CATEGORY_DEFAULT to get these intents.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void setState(PlayerState newState) {

        state = newState;
        // Copied into the playlist, so whoever holds the playlist can read the player's state.
        if (playlist != null) playlist.playerState = newState;
        if (newState == PlayerState.Playing) {
            // The notification is built each time playing starts, carrying the current title.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getTitle())
                    .setContentText(getString(R.string.app_name))
                    .setOngoing(true)
                    .build());
        }
        else if (newState != PlayerState.Preparing) {
            // Preparing leaves the notification as it is; Paused keeps it visible but not in the
            // foreground; Stopped removes it.
            stopForeground(newState == PlayerState.Stopped);
        }
        // The state goes out by name, for example "Paused", along with a player type of 0.
        broadcaster.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(PREFIX + "extra.STATE", newState.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }
}
