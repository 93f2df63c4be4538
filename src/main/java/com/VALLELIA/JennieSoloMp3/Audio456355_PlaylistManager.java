package com.VALLELIA.JennieSoloMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The following Intent actions may be used to send messages to this service:
 *
 * The ACTION_LOAD action indicates the service should begin loading a playlist from the file named
 * in the PlaylistManager.extra.FILENAME extra parameter.<br/>
 * This action will broadcast PlaylistManager.broadcast.PLAYLIST_LOADED once the Playlist has been retrieved.<br/>
 * This action may broadcast PlaylistManager.broadcast.PLAYLIST_NOT_LOADED if the Playlist cannot be found or loaded from the filesystem.
 *
 * The ACTION_EXPAND action indicates the service should expand the current playlist.
 * The service will expand the playlist based on the four resource arrays specified in the PlaylistManager extra parameters.<br/>
 * The PlaylistManager.extra.FILES_RES_ID extra parameter indicates the ARRAY resource_id containing the enumerated list of file names.<br/>
 * The PlaylistManager.extra.TITLES_RES_ID extra parameter indicates the ARRAY resource_id containing the enumerated list of titles.<br/>
 * The PlaylistManager.extra.DESCRIPTIONS_RES_ID extra parameter indicates the ARRAY resource_id containing the enumerated list of descriptions.<br/>
 * The PlaylistManager.extra.TRACK_TYPES_RES_ID extra parameter indicates the ARRAY resource_id containing the enumerated list of track types.<br/>
 * The PlaylistManager.extra.FILENAME extra parameter may be optionally used to specify a filename to which the playlist should be saved.<br/>
 * The PlaylistManager.extra.SAVE_AFTER_EXPANDING extra parameter indicates whether the playlist should be saved as soon as the expand operation completes.
 *
 * The ACTION_EXPAND action will broadcast PlaylistManager.broadcast.PLAYLIST_EXPANDED once the Playlist has been expanded.
 *
 * The ACTION_SAVE action will save the current Playlist to the PlaylistManager.extra.FILENAME file.
 *
 * The ACTION_CANCEL action will cancel any load or expand operation in progress and stop the service.
 *
 * Failures are reported with the PlaylistManager.broadcast.ERROR broadcast.
 */
public class Audio456355_PlaylistManager extends IntentService {
    
    /**
     * The action prefix also names the SharedPreferences file holding the status, so changing it
     * loses any stored status.
     */
    private static final String ACTION_PREFIX = "com.VALLELIA.JennieSoloMp3.Audio456355.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.VALLELIA.JennieSoloMp3.PlaylistManager";

    // The following are broadcast by this service
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_ERROR_BROADCAST = ACTION_PREFIX + ".broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    
    // The following are honored by this service
    private static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + ".action.SAVE";
    
    // Intent extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RESID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_IN_MILLISECONDS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    private LocalBroadcastManager broadcastManager;
    private static final String STATUS_PREF_KEY = "STATUS";
    private static final String PLAYLIST_STATUS_PREFS_NAME = ACTION_PREFIX;
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio456355_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a stored playlist of any age; omitting this extra applies the
        // one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, 0L);
        return intent;
    }
    /**
     * Service constructor
     */
    public Audio456355_PlaylistManager() {
        super("Audio456355_PlaylistManager");
    }

    // The most current playlist.
    private static Playlist currentPlaylist;

    /**
     * Status is also written to preferences on each change so the static readers can see it from
     * other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Loads a playlist from disk.
     * @param playlistFilename The name of the file containing the playlist to load from disk.
     * @param maxageInMilliseconds The maximum accepted age of the stored playlist; 0 or less accepts any age.
     * @return a new Playlist instance if successful; null, otherwise.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxageInMilliseconds) {
        Playlist playlist = null;
        // The assignment always yields a non-null loader; it is stored in the field so
        // onStartCommand and onDestroy can cancel it mid-read.
        if ((this.loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // Time is sampled before reading, so a slow read does not add to the computed age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A timestamp in the future, so a negative age, counts as stale just like one
                    // older than the limit, but only when a positive limit is set.
                    if (maxageInMilliseconds > 0 && (age < 0 || age > maxageInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // A cancelled or failed read leaves status unchanged and returns null.
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }
    /**
     * Retrieves the current active playlist.
     * @return the Playlist instance most recently loaded; null if none have yet been loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced for saving, so a cancel arriving now marks this writer
            // cancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Fire a save success event
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously so readStatus in another component sees the new
                // value at once.
                editor.putString(STATUS_PREF_KEY, status.name()).commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Fire off an error event
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read from the field, so callers must call setStatus before
        // broadcasting an error.
        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is never cancelled on destroy, so the file is not left half written.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent broadcast;
            final String action = intent.getAction();
            
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing max age defaults to one day: 1000 * 60 * 60 * 24 = 86400000 ms.
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, 1000*60*60*24L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

                    // Determine if we are still supposed to be processing this operation
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Fire off a success event
                            broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist to the one just loaded so others can grab it statically
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a loaded playlist; without one it fails at once with no playlist
                // id.
                Playlist previousPlaylist = currentPlaylist;
                if (previousPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;

                String playlistId = previousPlaylist.playlistId;

                // Resource ids default to 0, which is not a valid resource, so getStringArray
                // throws when an extra is missing.
                int fileResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                int titleResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, so save may be requested and then fail in
                // savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylist.playlistId);
                } else {
                    Resources resources = this.getResources();
                    if (resources != null && (this.expander = new Playlist.PlaylistExpander(previousPlaylist.playlistId, previousPlaylist.playlistOwnerId)) != null) {
                        String[] files = resources.getStringArray(fileResId);
                        String[] titles = resources.getStringArray(titleResId);
                        String[] descriptions = resources.getStringArray(descriptionResId);
                        String[] trackTypes = resources.getStringArray(trackTypeResId);
                        Playlist.PlaylistExpander expander = this.expander;
                        // The expander starts from the previous playlist's tracks, so new tracks
                        // are added after the existing ones.
                        expander.files = previousPlaylist.files;
                        expander.descriptions = previousPlaylist.descriptions;
                        expander.titles = previousPlaylist.titles;
                        expander.trackTypes = previousPlaylist.trackTypes;
                        expander.storageKey = previousPlaylist.folder;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // Determine if we are still supposed to be processing this operation
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Apply the expanded playlist as the current one now
                if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // The service is notified with the expanded playlist, before the current
                    // playlist is swapped.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Fire off a success event
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the current playlist to the expanded one
                        currentPlaylist = expandedPlaylist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // If asked, save off this playlist privately
                    if (saveAfterExpanding) {
                        // Saving runs after the expanded broadcast, so a save failure reaches
                        // listeners as a separate error.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // savePlaylist resets status itself; a null current playlist or empty filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // If we have a cancel event, we need to handle it even if we're busy loading something.
            // onStartCommand sees the intent before it is queued for onHandleIntent, so the cancel
            // takes effect while another intent is still being handled.
            if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // Let the handler know to cancel
                this.cancelled = true;
                // Setting the state directly stops a load or save that is running on the worker
                // thread.
                if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.expander != null) this.expander.cancel();

                // Since we know that this is a request to stop whatever it is we're doing, we just stop the service now.
                this.stopSelf();
            }
        }

        // Call the parent version of this call
        return super.onStartCommand(intent, flags, startId);
    }
}
