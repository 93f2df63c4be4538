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

// Loads and saves Playlists in the background, and expands a Playlist's track info by translating
// arrays of resource IDs into actual strings.
// Also holds a reference to a Playlist after loading and provides it to other classes who need this data.
// Also provides status about the playlist to outside callers and the ability to cancel any loading.
public class Audio456466_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.VALLELIA.JennieSoloMp3.Audio456466.PlaylistManager.";
	
	public static final String EXTRA_PREFIX = "com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.";

	// Broadcast Actions
	public static final String ACTION_PlaylistManager_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PlaylistManager_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PlaylistManager_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PlaylistManager_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PlaylistManager_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras (Parameters)
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Extras (Results)
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// State used by the loading, expanding, saving and onDestroy methods
	private static Playlist currentPlaylist; // set when a load or expand action is completed
	private LocalBroadcastManager broadcastManager; // to notify caller of status changes (loading, loaded, expanded, etc)
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Reads the status of the PlaylistManager stored in the app preferences.
	// If there is no status, UNKNOWN is returned.
	private static final String SHARED_PREF_NAME = "com.VALLELIA.JennieSoloMp3.Audio456466.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * setStatus always stores status.name(), so valueOf turns it back into the same constant. Any
	 * other string under STATUS_KEY would not parse.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * EXPANDING counts as loading because the playlist is not usable until the expand finishes.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as well, because an expand may end by saving the result.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio456466_PlaylistManager() {
		super(Audio456466_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading in progress
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	// Creates an Intent that commands this IntentService to load the playlist file of the given file name.
	//
	// A maximum age of zero is passed, which disables the check for a stale playlist.
	// The caller can listen for any of these broadcasts to learn when the playlist finishes loading,
	// or any error occurs:
	//		ACTION_PlaylistManager_PLAYLIST_LOADED
	//		ACTION_PlaylistManager_PLAYLIST_NOT_LOADED
	//		ACTION_PlaylistManager_ERROR
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio456466_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness check in loadPlaylist, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	// Load from the file named by the fileName argument, and check that it is no older than the
	// given maxAgeMillisecs (zero or less disables the check). If it is too old (expired), return null.
	//
	// Return a reference to the loaded Playlist when finished, or null in case of any error
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader(); 
		if (loader == null) return playlist;

		try {
			// The current time is taken before loading, so the time spent reading the file does
			// not add to the playlist's age.
			long nowMillisecs = System.currentTimeMillis();

			// The loading runs on this service's worker thread.
			loader.load(this, fileName);
			
			if (! (loader.isCancelled() || loader.hasFailed())) {				
				// Only if the loader wasn't cancelled, and didn't fail with some error, do we continue

				long playlistAgeMillisecs = nowMillisecs - loader.timestamp;
				// A negative age, meaning a timestamp in the future, is also treated as stale.
				// Example: with a maximum of 86400000 and a timestamp 90000000 ms in the past, the
				// age is 90000000 and the playlist is STALE.
				if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					// Listeners are told about a stale playlist through the NOT_LOADED broadcast,
					// because the returned playlist is null and the status is STALE.
					playlist = loader.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH); // everything went well, and the playlist is good
					
					AudioService.onPlaylistLoaded(playlist);
				} 
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);					
			playlist = null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);					
			playlist = null;
		}
		return playlist;
	}

	// Changes the status and also stores it in the app preferences,
	// where it is available to the outside world
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status is read when the broadcast is built, so setStatus must be called before this
	 * method.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent2 = new Intent();
		intent2.setAction(ACTION_PlaylistManager_ERROR);
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) intent2.putExtra(EXTRA_FILENAME, fileName);				
		if (playlistId != null) intent2.putExtra(EXTRA_PLAYLIST_ID, playlistId);				
		broadcastManager.sendBroadcast(intent2);
	}

	// Return the last loaded playlist, if any
	// If it is Null, then nothing has been loaded.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Handles the load, expand and save commands of this IntentService.
	// After expanding, the playlist is saved to the given filename if asked to.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, a playlist older than 24 hours is treated as stale: 24
				// * 60 * 60 * 1000 = 86400000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
				// A missing or empty file name fails at once, with no loader created.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// load the playlist given by the fileName argument
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// Cancellation from any source wins over the load result. A cancelled load reports
				// through the error broadcast with CANCELLED_LOADING, never through NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					if (playlist == null) {
						Intent intent2 = new Intent();
						intent2.setAction(ACTION_PlaylistManager_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(intent2);
					} else {
						// Let any listeners listening in know that a playlist was successfully loaded
						Intent intent2 = new Intent();
						intent2.setAction(ACTION_PlaylistManager_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Keep a reference to the current playlist.
						currentPlaylist = playlist;
						intent2.putExtra(EXTRA_FILENAME, fileName);
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(intent2);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null; 
				String playlistId = null; // just for error broadcast, if needed
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					// Kept so that the error broadcast can still name the playlist if the expand
					// produces nothing.
					playlistId = oldPlaylist.playlistId; // save the playlist ID of the playlist we're working on, just in case there is an error
					// expand the track information in this given playlist
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off the save. A null name passes this check but
					// then fails in savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.playlistId);
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.playlistId, oldPlaylist.playlistOwnerId);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
		        
								// The expander starts from the old playlist's tracks, and
								// addTracks adds the resource strings to them.
								expander.files = oldPlaylist.files; // carry over the track data of the old playlist
								expander.descriptions = oldPlaylist.descriptions;
								expander.titles = oldPlaylist.titles;
								expander.trackTypes = oldPlaylist.trackTypes;
								expander.storageKey = oldPlaylist.folder;
								newPlaylist = expander.addTracks(files,titles,descriptions,trackTypes).build(); // expand the playlist's track info with resources, and get a reference to the brand new, expanded playlist
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.playlistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED); // everything went well, and the playlist is good
				    	AudioService.onPlaylistExpanded(newPlaylist);
						// Let any listeners listening in know that a playlist was successfully expanded
						if (newPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_PlaylistManager_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep a reference to the current playlist.
							currentPlaylist = newPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
							broadcastManager.sendBroadcast(intent2);
						}
						// The save runs after the EXPANDED broadcast, so listeners can use the new
						// playlist before it is written.
						if (saveAfterExpanding) {
							this.savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded. If there is none, the save
				// fails with ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A save needs a playlist and a non-empty file name. Without them, nothing is written and
		// ERROR_SAVING is broadcast.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader means a cancel or onDestroy now acts on the save rather than on any
		// earlier load.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent2 = new Intent();
			intent2.setAction(ACTION_PlaylistManager_PLAYLIST_SAVED);
			intent2.addCategory(Intent.CATEGORY_DEFAULT);
			intent2.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(intent2);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel has to be handled here, not in onHandleIntent. IntentService runs intents one
			// at a time on its worker thread, so a queued cancel would only run after the load or
			// expand it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				// Set here on the main thread and read on the worker thread, which is why the
				// field is volatile. It stays true for the rest of this service instance, so later
				// expand intents queued to it are reported as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super. onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
