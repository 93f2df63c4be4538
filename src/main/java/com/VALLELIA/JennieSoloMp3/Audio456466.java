/*
 * Shows a fixed or downloadable list of audio tracks with play, pause, previous, next, shuffle and
 * repeat controls, and lets the user share a track, set it as a ringtone, notification or alarm
 * sound, download it, or view its track info. Playback runs in AudioService, downloads in
 * AudioCacheService, and loading, expanding and saving the list in Audio456466_PlaylistManager.
 * The activity starts these with intents and hears back through local broadcasts and two
 * ServiceConnection callbacks. The fields playlist, audioService and cacheService are the shared
 * state, and most methods check them for null because binding and loading finish asynchronously.
 * Setting a sound runs in a fixed order: write-settings permission, then storage permission, then
 * setAsSound. Track info runs as progress dialog 3, then a background task, then dialog 2.
 */
package com.VALLELIA.JennieSoloMp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on its own control buttons and takes row clicks and row context-menu requests
 * from the AudioListAdapter that refreshList installs.
 */
public class Audio456466 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.RowClickListener, AudioListAdapter.RowContextMenuListener {
	// Context menu groups:
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Group ids 1, 2 and 3 also serve as pendingTypeA and as the permission request code.
	 * onRequestPermissionsResult and ensureStoragePermission turn them into sound types 1, 2 and 4
	 * for setAsSound.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	private static boolean enabled = true;

	/**
	 * Used only by isParentReachable, which passes it this activity and a fixed style name.
	 */
	private static AndromoActivity.ParentChecker compatHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy. It stays null until the
	 * first bind completes, so every use is guarded.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound and cacheService are set when cacheConnection connects. onDestroy unbinds only
	 * when cacheBound is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task is created each time the cache service connects, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root view of the track info dialog (id 2). onPrepareDialog fills its child views, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	// Instance state to save and restore:
	int trackInfoScrollY;
	/**
	 * Text shown by dialog 2. These fields are written in showTrackInfo, saved in
	 * onSaveInstanceState and restored in onCreate. A null or empty value hides that whole section
	 * of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved under "GettingTrackInfo", and if it is
	 * non-null after a restore, onCreate loads the playlist with a max age of 0.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info task. It is cancelled when progress dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewBadHtml compares a stream uri with this value, and a match stops the stream metadata
	 * from being queried again. volatile makes a write from another thread visible to the UI
	 * thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources describe a list that the playlist manager must load or expand.
	 * It decides between loading and building a fixed list, enables the refresh item, and gates
	 * saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList and onServiceConnected start track 0. Both clear it once they act on
	 * it.
	 */
	private boolean reloadPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning records that the spinner was requested before the refresh menu item existed,
	 * so onCreateOptionsMenu can show it later. needRefresh decides whether that menu item is kept
	 * at all.
	 */
	private boolean refreshSpinning;
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;

	private AudioCacheControl cacheConnectionItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not resolved yet. onCreate resolves it once through ThemeHelper.resolveNameId, and
	 * the share fallbacks use it for the app name.
	 */
	int defaultTitleRes = -1;
	/**
	 * pendingTypeA holds the menu group and pendingTypeB the playlist index of a set-as-sound
	 * request. Both survive the permission dialogs, and -1 in either means no request is pending.
	 */
	private int pendingTypeA = -1;
	private int pendingTypeB = -1;
	private PlaybackType playerType = PlaybackType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder colors that applyThemeColors replaces before the indicators use them.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * serviceStarted means a bind to the player has been requested; serviceBound means it has
	 * connected. onStart binds only when both are false, which prevents a second bind while the
	 * first is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	/**
	 * These flags decide which entries populateContextMenuItem adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Blinking and progress update stuff:
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread's looper.
	 * showTrackInfo and onPrepareDialog use it to touch dialogs from callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. It is played once both the
	 * playlist and the service are available, then reset to -1 so it plays only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for one item and wraps it in R.string.listening_to. A null item gives
	 * an empty description inside that string.
	 */
	private String describeItem(AudioItem item) {
		String itemDesc = "";
		if (item != null) {
			itemDesc = item.title;
			// Without a title the uri stands in, and no album, artist, year or extra uri is added
			// in that case.
			if (itemDesc == null || itemDesc.length() <= 0) {
				itemDesc = item.uri;
				if (itemDesc == null || itemDesc.length() <= 0) {
					itemDesc = "";
				}
			}
			else {
				// See if we can get album, artist, and/or year information:
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = !(album == null || album.length() <= 0);
				boolean hasArtist = !(artist == null || artist.length() <= 0);
				boolean hasYear = !(year == null || year.length() <= 0);
				// Whatever metadata exists goes in parentheses, in the order album, artist, year.
				// For example, title "Song", album "A", no artist and year "2000" gives "Song (A,
				// 2000)".
				if (hasAlbum || hasArtist || hasYear) {
					StringBuilder builder = new StringBuilder();
					builder.append(itemDesc);
					builder.append(" (");
					if (hasAlbum) {
						builder.append(album);
						if (hasArtist) {
							builder.append(", ");
							builder.append(artist);
						}
						if (hasYear) {
							builder.append(", ");
							builder.append(year);
						}
					}
					else if (hasArtist) {
						builder.append(artist);
						if (hasYear) {
							builder.append(", ");
							builder.append(year);
						}
					}
					else if (hasYear) {
						builder.append(year);
					}
					builder.append(")");
					itemDesc = builder.toString();
				}
				// A remote item also gets its uri after a space, so "Song (A, 2000)" becomes "Song
				// (A, 2000) " followed by the uri.
				if (item.isRemote()) {
					int length = itemDesc.length();
					if (length > 0) {
						itemDesc = itemDesc + (" ");
					}
					itemDesc = itemDesc + (item.uri);
				}
			}
		}
		itemDesc = getString(R.string.listening_to, itemDesc);
		return itemDesc;
	}

	/**
	 * Second step of setting a sound. The request is remembered, and the WRITE_EXTERNAL_STORAGE
	 * permission is requested if missing, optionally after a rationale dialog. If the permission
	 * is already granted, setAsSound runs at once. The request code is typeA, so
	 * onRequestPermissionsResult can pick the sound type from it.
	 */
	private void ensureStoragePermission(int typeA, int typeB) {
		pendingTypeA = typeA;
		pendingTypeB = typeB;
		int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending menu group, which
								// onRequestPermissionsResult maps back to a sound type.
								ActivityCompat.requestPermissions(Audio456466.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingTypeA);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							// Declining, or any other button, drops the pending request so that a
							// later grant does nothing.
							default:
								pendingTypeA = -1;
								pendingTypeB = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingTypeA = -1;
						pendingTypeB = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(Audio456466.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, typeA);
			}
		}
		else {
			// Menu groups 1, 2 and 3 map to sound types 1, 2 and 4, matching getRingtoneTypeName.
			switch (typeA) {
				case 1:
					setAsSound(typeB, 1);
					break;
				case 2:
					setAsSound(typeB, 2);
					break;
				case 3:
					setAsSound(typeB, 4);
					break;
				default:
					break;
			}
			// The request is done, so the pending slots go back to -1.
			pendingTypeA = -1;
			pendingTypeB = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved list file. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED
	 * triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.VALLELIA.JennieSoloMp3.Audio456466.PlaylistManager.action.LOAD", null, this, Audio456466_PlaylistManager.class);
		loadIntent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", "Audio456466_playlist.json");
		loadIntent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	// Empties the track-info fields before they are filled for another track.
	void clearTrackInfo() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
	}

	// The info of a newly shown track starts at its top.
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	// Drops the info dialog, so that the next showDialog builds it from the fields.
	void refreshTrackInfo() {
		removeDialog(2);
	}

	/**
	 * Called with the fetched info for an item. It clears the task references at once, then posts
	 * the dialog work to the handler so removeDialog and showDialog run on the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String desc;
					// TrackInfo.empty() marks a stream whose metadata could not be read; then
					// only the item title is shown and the stream section stays hidden because
					// desc is empty.
					if (info != null && info != TrackInfo.empty()) {
						// For a named stream the title becomes the item title, two line breaks,
						// then the stream name.
						String line = System.getProperty("line.separator");
						if (info.getStreamName().length() > 0) {
							trackInfoTitle = item.title + line + line + info.getStreamName();
						}
						else {
							trackInfoTitle = item.title;
						}
						// A status of 0 is shown as offline and any other value as online.
						String status = getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
						// Five lines in a fixed order: status, current and unique listeners, peak,
						// maximum, bitrate.
						desc = status + line + currentListeners + line + peakListeners + line + maxListeners + line + bitrate;
					}
					else {
						trackInfoTitle = item.title;
						desc = "";
					}
					trackInfoShoutcast = desc;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Artist, album and year are blanked because stream info does not supply them.
					// The description comes from the playlist item itself.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Only SHUFFLE uses the accent color, and it keeps whatever drawable is already set.
	 * SEQUENTIAL resets the icon and uses iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list first, then to the service's list, so both share it.
	 * The result is stored under PLAYLIST_MODE, which loadPlaylistMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// The service's list is reshuffled only when its order differs from the freshly
			// shuffled activity list, or when there is no activity list. This keeps both lists in
			// one order.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a following loadPlaylistMode, as in
				// onPrepareOptionsMenu, already sees the new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain icon in iconColor. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
	 * the plain icon, both ending in the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the activity's list, updates the indicator and stores it
	 * under REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Pause is shown only while the service is playing this activity's playlist; in every other
	 * case play is shown. Both buttons are looked up lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean onCurrentPlaylist = (isPlaying && isServiceOnCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (onCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (onCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound yet, when there is no uri, or when the file for
	 * it is gone from disk.
	 */
	private boolean isCachedFileValid(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * A null uri is never new. While lastBadHtml is null, any non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * First step of setting a sound when the app cannot write system settings. After confirmation
	 * it opens the system screen for this app with request code 50, and onActivityResult then
	 * continues with ensureStoragePermission.
	 */
	private void ensureWriteSettingsPermission(int typeA, int typeB) {
		pendingTypeA = typeA;
		pendingTypeB = typeB;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.VALLELIA.JennieSoloMp3"));
						Audio456466.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingTypeA = -1;
						pendingTypeB = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingTypeA = -1;
				pendingTypeB = -1;
			}
		});
	}

	// Brings the service's playlist in line with a newly loaded or expanded playlist:
	private void syncServicePlaylist(Playlist newList) {
		// Does nothing until the service is bound and a list is given.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkConsistency();
				// If the service holds an identical list, only the player state is copied before
				// the hand-over. If the service plays some other playlist, the method returns and
				// the service keeps it.
				if (!serviceList.isIdenticalTo(playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
					int serviceIndex = serviceList.getCurrentIndex();
					// The service's own index is trusted only when its item is the track the
					// service reports as current. Otherwise the current item is looked up in the
					// new list, first as an item and then by uri.
					if (serviceIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem byName = audioService.getCurrentItem();
						if (byName != null) {
							serviceIndex = newList.indexOfItem(byName);
							if (serviceIndex == -1) {
								serviceIndex = newList.indexOfUri(byName.uri);
							}
						}
						else {
							serviceIndex = -1;
						}
					}
					// An index that is not found (-1) or out of range leaves the new list's
					// current index unchanged.
					if (newList.isValidIndex(serviceIndex)) {
						newList.setCurrentIndex(serviceIndex);
					}
				}
				newList.playerState = audioService.getState();
			}
			// Reached when the service had no list, an identical list or the same playlist.
			// startIndex goes back to 0 as in every other hand-over.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one showing instead of queuing. Null or
	 * empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no color was given, so the accent comes from the toolbar theme's icon color.
	 * iconColor is the theme's tint derived from the accent, or the accent itself when no toolbar
	 * theme is set. The accent goes to the transport buttons, title and times, and iconColor to
	 * the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int accentColor) {
		int attr;
		int theme;
		if (accentColor == -1) {
			attr = R.attr.toolbar_theme;
			theme = ThemeUtils.getThemeResId(this, attr);
			if (theme != 0) {
				this.accentColor = ThemeUtils.getIconColor(ThemeUtils.getThemeDefinition(this, theme));
			}
		}
		else {
			this.accentColor = accentColor;
		}
		int iconColor = this.accentColor;
		attr = R.attr.toolbar_theme;
		theme = ThemeUtils.getThemeResId(this, attr);
		this.iconColor = iconColor;
		if (theme != 0) {
			this.iconColor = ThemeUtils.getTintColor(ThemeUtils.getThemeDefinition(this, theme), this.accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	/**
	 * position is a playlist index and type a sound type: 1 ringtone, 2 notification, 4 alarm.
	 * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
	 * telephony for ringtones. Each failure shows a toast. The work itself runs in
	 * SetRingtoneService.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone is refused on a device without a phone radio, while notification
					// and alarm sounds are still allowed.
					if (!hasTelephony() && (type == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.VALLELIA.JennieSoloMp3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.VALLELIA.JennieSoloMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.VALLELIA.JennieSoloMp3.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String desc) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(desc);
		}
	}

	/**
	 * Selects the row in the activity's list, hands that list to the service and sends a play
	 * intent with the index. startService keeps playback running independently of the binding.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter rather than the playlist, so nothing plays before
		// refreshList has installed an adapter.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = ((AudioListAdapter) adapter).getItem(index);
		}
		if (item != null && audioService != null) {
			boolean isAudioBook = false;
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(isAudioBook);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.TRACK_INDEX", index);
			startService(audioIntent);
			// Clearing the cached view makes updatePlaybackUi treat the title as stale and reload
			// it from the service.
			trackTitleView = null;
			// When unbound, the UI refresh waits for onServiceConnected, and serviceStarted marks
			// the bind as pending for onStart.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTime(String desc) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(desc);
		}
	}

	private static String analyticsEventName() {
		String evt = "Audio".toLowerCase();
		evt = evt + "_event";
		return evt;
	}

	/**
	 * Turns a sound type into its display name. Any value other than 1, 2 or 4 throws
	 * IllegalArgumentException, so setAsSound callers must pass only those.
	 */
	private String getRingtoneTypeName(int type) {
		String name = "";
		switch (type) {
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * statusText is kept even when the view is missing, because onSaveInstanceState saves it and
	 * other code compares it with the no_track text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Event handlers:
	/**
	 * A single click on one of the list items begins playback of the track that
	 * was clicked on.
	 */
	@Override
	public final void onPlaylistItemClick(int index) {
		// Negative indexes, such as -1 for a row without a position, are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void populateContextMenuItem(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item; without one the menu gets a
			// generic header.
			menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs telephony, matching the check in setAsSound.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (!shareEnabled) {
			return;
		}
		menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio456466_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return compatHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Runs off the UI thread and reconciles each tracked cache record with the files on disk, the
	 * network state and what the player is doing. It returns whether any record changed, and
	 * onPostExecute then refreshes the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio456466 activity;		// the activity we are going to synchronize

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean updated = false;
			if (playlist != null && activity.cacheService != null) {
				// online is true only on Wi-Fi, while downloadAllowed follows general
				// connectivity; the two are used separately below.
				boolean online = ConnectivityUtils.isWifiConnected();
				boolean downloadAllowed = ConnectivityUtils.isAvailable();
				if (activity.audioService != null) {
					// Only when the service plays this same playlist can one of its items be its
					// current item; otherwise AudioItem.empty() matches no item.
					boolean sameFile = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (sameFile ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					// The loop stops early after cancel, which onStop requests.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							boolean itemIsCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.isTracked(itemUri)) {
								CacheItem item = activity.cacheService.getItem(itemUri);
								if (item.saved) {
									// If this item is "saved" but we are offline or its file does not exist,
									// mark it as not saved:
									if (!(online && activity.isCachedFileValid(itemUri))) {
										activity.cacheService.setSaved(itemUri, false);
										updated = true;
									}
								}
								else if (item.status == CacheItem.Status.DOWNLOADED) {
									if (online && activity.isCachedFileValid(itemUri)) {
										activity.cacheService.setSaved(itemUri, true);
									}
									else {
										activity.cacheService.setStatus(itemUri, CacheItem.Status.NONE);
									}
									updated = true;
								}
								CacheItem.Status savedStatus = item.status;
								// A queued download starts here when any network is available and
								// the item can be cached and is not a live stream.
								if (downloadAllowed && savedStatus == CacheItem.Status.QUEUED) {
									// Check to see if we should start this download now:
									if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
										activity.cacheService.download(audioItem.uri);
									}
								}
								else if ((savedStatus == CacheItem.Status.PLAYING || savedStatus == CacheItem.Status.STREAMING)
										&& (!sameFile || !itemIsCurrent)) {
									// This item is no longer the one that the audio service is playing:
									activity.cacheService.setStatus(itemUri, CacheItem.Status.STOPPED);
									// A record still marked as playing or streaming, but no longer
									// the service's current track, becomes STOPPED.
									updated = true;
								}
							}
							// If this is the current item that the audio service is playing, update the cache status:
							if (sameFile && itemIsCurrent) {
								// Playing and streaming gives STREAMING, playing otherwise gives
								// PLAYING, and paused gives PAUSED. Any other player state leaves
								// the record untouched.
								CacheItem.Status playingStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playingStatus = CacheItem.Status.STREAMING;
									}
									else {
										playingStatus = CacheItem.Status.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playingStatus = CacheItem.Status.PAUSED;
								}
								activity.cacheService.setStatus(itemUri, playingStatus);
								updated = true;
							}
						}
					}
				}
				else {
					// There is no AudioService object, so only the saved and downloaded items are checked.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							if (activity.cacheService.isTracked(itemUri)) {
								CacheItem item = activity.cacheService.getItem(itemUri);
								// Same saved and downloaded rules as above, but without a service
								// there is no playing status to update.
								if (item.saved) {
									if (online && activity.isCachedFileValid(itemUri)) {
										continue;
									}
									activity.cacheService.setSaved(itemUri, false);
								}
								else {
									if (item.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (online && activity.isCachedFileValid(itemUri)) {
										activity.cacheService.setSaved(itemUri, true);
									}
									else {
										activity.cacheService.setStatus(itemUri, CacheItem.Status.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread and redraws the list only when the task finished uncancelled and
		 * reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (isCancelled() ||  updated == false) {
				return;
			}
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestType, int resultCode, Intent resultData) {
		switch (requestType) {
			case 50:
				if (canWriteSettings()) {
					// Finish what we started before we asked for permission:
					if (pendingTypeA != -1 && pendingTypeB != -1) {
						ensureStoragePermission(pendingTypeA, pendingTypeB);
					}
				}
				else {
					pendingTypeA = -1;
					pendingTypeB = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestType, resultCode, resultData);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands the activity's list to the service and starts at its
					// current index, or 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				return;
			}
			if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return;
			}
			if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return;
			}
			if (id == R.id.prev) {
				// When the service plays this list it moves the track. Otherwise only the
				// selection in the activity's list moves, and the rows are redrawn.
				if (isServiceOnCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
					return;
				}
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (id == R.id.next) {
				if (isServiceOnCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
					return;
				}
				if (playlist != null) {
					playlist.advance(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored mode rather than the list, so the button agrees with
				// the menu and the saved preference.
				Playlist.ShuffleMode mode = loadPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			}
			if (id == R.id.indicator_repeat) {
				// Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF,
				// with a toast naming the new mode.
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				return;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// populateContextMenuItem puts the playlist index in the item id. An id of -1 is not a row
		// entry and goes to the superclass.
		int playlistIndex = item.getItemId();
		if (playlistIndex == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem;
		int groupId = item.getGroupId();
		switch (groupId) {
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						// Only the item is stored here. showDialog(3) causes onPrepareDialog to
						// start the fetch that fills dialog 2.
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// When settings can already be written, the first step is skipped and the
					// storage step runs directly. Both branches carry the group and row index as
					// the pending request.
					if (canWriteSettings()) {
						ensureStoragePermission(MENU_GROUP_RINGTONE, playlistIndex);
					}
					else {
						ensureWriteSettingsPermission(MENU_GROUP_RINGTONE, playlistIndex);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(MENU_GROUP_NOTIFICATION, playlistIndex);
					}
					else {
						ensureWriteSettingsPermission(MENU_GROUP_NOTIFICATION, playlistIndex);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(MENU_GROUP_ALARM, playlistIndex);
					}
					else {
						ensureWriteSettingsPermission(MENU_GROUP_ALARM, playlistIndex);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent broadcastIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(playlistIndex);
						if (audioItem != null) {
							String message = describeItem(audioItem);
							// If the description is empty, the app name stands in for the track.
							if (message.length() == 0) {
								String name = ThemeHelper.resolveName(this, defaultTitleRes);
								message = getString(R.string.listening_to, name);
							}
							broadcastIntent = new Intent("android.intent.action.SEND");
							broadcastIntent.setType("text/plain");
							broadcastIntent.putExtra("android.intent.extra.TEXT", message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (broadcastIntent != null) {
						startActivity(broadcastIntent);
					}
				}
				break;
			// Groups 11 to 19 carry download and playback commands for one row. Download with
			// autoplay builds a play intent that the cache service receives together with the
			// download.
			case 11: {
				// Download the track and start playing it when the download is ready:
				if (playlist != null) {
					audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						// Distinct request codes keep this PendingIntent and the playlist load
						// PendingIntent from being matched to each other or to earlier ones.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.VALLELIA.JennieSoloMp3.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.TRACK_INDEX", playlistIndex);
						playIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.PLAYLIST_ID", playlist.playlistId);
						}
						playIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.PLAYLIST_MANAGER_PREFIX", Audio456466_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.TITLE", title);
						}
						// The play intent carries a pending playlist load intent as well as the
						// playlist id and manager prefix.
						Intent loadIntent = Audio456466_PlaylistManager.createLoadIntent(this, "Audio456466_playlist.json");
						playIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the same request
						// goes to it as a DOWNLOAD intent with the autoplay extras.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.VALLELIA.JennieSoloMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {
				// Download the track without playing it:
				if (playlist != null) {
					audioItem = playlist.getItem(playlistIndex);
					// Live streams and items that cannot be cached are skipped without any
					// message.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						}
						else {
							Intent downloadIntent = new Intent("com.VALLELIA.JennieSoloMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13:
				// Cancel a download:
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(playlistIndex);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				// Stop:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18: {
				// Start the track over from the beginning:
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUri(playlistIndex), 0);
						}
						reset = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackUri(playlistIndex), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				// Delete the cached file:
				if (playlist != null) {
					audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							// As with downloads, a bound service is called directly and otherwise
							// receives a DELETE intent.
							cacheService.deleteCached(audioItem.uri);
						}
						else {
							Intent deleteIntent = new Intent("com.VALLELIA.JennieSoloMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio456466_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking one
			// from the stub.
			controlsStub.setInflatedId(-1);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultTitleRes == -1) {
			defaultTitleRes = ThemeHelper.resolveNameId(this);
		}
		boolean gettingTrackInfo = false;
		// The keys here must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		reloadPending = false;
		if (!Audio456466_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio456466_track_types, R.array.Audio456466_track_files);
			if (playlistExpandable) {
				needRefresh = true;
			}
			if (playlistExpandable) {
				boolean haveTrackInfo = showingTrackInfo;
				haveTrackInfo |= gettingTrackInfo;
				// While track info is showing or being fetched the load passes a max age of 0;
				// otherwise it passes 86400000 milliseconds, which is 24 hours.
				long maxAge = (!haveTrackInfo ? 86400000L : 0L);
				loadPlaylist(maxAge);
			}
			else {
				// The playlist is not expandable, which means it is a fixed playlist
				// that should not be loaded, expanded, or saved by PlaylistManager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This storage key and playlist id match the ones expandPlaylist uses.
				expander.storageKey = "Audio456466/playlist_883350_781143_456466";
				expander = expander.fromResources(this, R.array.Audio456466_track_files,
						R.array.Audio456466_track_titles, R.array.Audio456466_track_descriptions,
						R.array.Audio456466_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadPlaylistMode();
				expander.repeatMode = loadRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// After a restore the saved flags stand; only a fresh start recomputes them while the
			// manager is loading.
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio456466_track_types, R.array.Audio456466_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio456466_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadInto(this, adLayout);
		// "window" is the value of Context.WINDOW_SERVICE.
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		int statusBarColor = -1;
		// -1 tells applyThemeColors to take the accent from the toolbar theme.
		applyThemeColors(statusBarColor);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				View dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				trackInfoView = dialogView;
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(dialogView);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear the flag, so a later save does not record the
						// dialog as open.
						showingTrackInfo = false;
					}
				};
				builder.setPositiveButton(android.R.string.ok, onClickListener);
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				return builder.setOnCancelListener(onCancelListener).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the wait stops the fetch and removes the dialog, so the next
						// showDialog(3) builds a new one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				};
				progressDialog.setOnCancelListener(cancelListener);
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean miniController = false;
		return super.onCreateOptionsMenu(menuInflater, menu, miniController);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadInto(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		if (cacheBound) unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean processed = false;
		if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(mode, null);
		}
		else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(mode, null);
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			processed = true;
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				processed = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				processed = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				processed = true;
			}
		}
		else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
		}
		else if (id == R.id.share) {
			// The share text comes from the service's current track when there is one, otherwise
			// from the list's selected item, and finally from the app name.
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String name = audioService.getTitle();
				// A title equal to the no_track text is treated as no title.
				if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, name);
				}
				AudioItem trackInfo = audioService.getCurrentItem();
				if (trackInfo != null && trackInfo.isRemote()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + trackInfo.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem selectedItem = playlist.getCurrentItem();
				message = describeItem(selectedItem);
			}
			if (message.length() == 0) {
				String name = ThemeHelper.resolveName(this, defaultTitleRes);
				message = getString(R.string.listening_to, name);
			}
			Intent broadcastIntent = new Intent("android.intent.action.SEND");
			broadcastIntent.setType("text/plain");
			broadcastIntent.putExtra("android.intent.extra.TEXT", message);
			startActivity(broadcastIntent);
			processed = true;
		}
		else if (id == R.id.refresh) {
			// The list position is saved before the manager is asked to rebuild the list.
			savePlaybackState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		TextView textView;
		switch (dialogId) {
			case 2:
				// This runs on every showDialog(2), including the one the system makes when
				// restoring after showingTrackInfo was cleared; then the old views are left as
				// they are.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				final View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out; an
						// immediate scrollTo would act on the old height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							Runnable task = new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							};
							scrollView.post(task);
						}
					}
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				return;
			case 3:
				// Live streams query stream metadata unless their uri matches lastBadHtml, and
				// then plain info is shown instead. Bundled assets are read from a file
				// descriptor, and any other uri goes to UrlInfoTask.
				final AudioItem audioItem = pendingInfoItem;
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						// Query the stream's metadata, unless it failed before:
						String url = audioItem.uri;
						if (isNewBadHtml(url)) {
							pendingInfoItem = audioItem;
							MetadataTask task = new MetadataTask(new Audio456466_MetadataListener(this, audioItem));
							infoTask = task;
							task.execute(url);
							return;
						}
						handler.post(new Audio456466_ShowPlainTrackInfo(this, audioItem));
						return;
					}
					pendingInfoItem = audioItem;
					TrackInfoListener listener = new Audio456466_TrackInfoListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String path = audioItem.uri;
							String folder = playlist.folder;
							// Assets are read relative to the list's folder, so folder "audio" and
							// uri "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						}
						catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								Runnable showFailure = new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										String message = getString(R.string.error_track_info_no_track);
										showToast(message);
									}
								};
								handler.post(showFailure);
							}
						}
					}
					else {
						UrlInfoTask task = new UrlInfoTask(listener);
						infoTask = task;
						task.execute(new String[] { audioItem.uri });
						return;
					}
					return;
				}
				// Reached when dialog 3 is prepared with no pending item, for example after a
				// restore without one; the dialog is dismissed with an error toast.
				if (handler != null) {
					Runnable errorTask = new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							String message = getString(R.string.error_track_info_no_selection);
							showToast(message);
						}
					};
					handler.post(errorTask);
					return;
				}
				return;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				int shuffleMenuItemId = (loadPlaylistMode() != Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
				MenuItem leftItem = shuffleMenu.findItem(shuffleMenuItemId);
				if (leftItem != null) {
					leftItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int repeatMenuItemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem leftItem = repeatMenu.findItem(repeatMenuItemId);
				if (leftItem != null) {
					leftItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestType, String[] requestedPermission, int[] resultType) {
		switch (requestType) {
			case 1:
				if (resultType.length > 0 && resultType[0] == 0) {
					setAsSound(pendingTypeB, 1);
				}
				break;
			case 2:
				if (resultType.length > 0 && resultType[0] == 0) {
					setAsSound(pendingTypeB, 2);
				}
				break;
			case 3:
				if (resultType.length > 0 && resultType[0] == 0) {
					setAsSound(pendingTypeB, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestType, requestedPermission, resultType);
				break;
		}
		pendingTypeA = -1;
		pendingTypeB = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio456466_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) 
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		// The key spelling must stay identical to the one onCreate reads.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// Record the current scroll position of the description text:
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			// The START action binds without any track index.
			Intent startIntent = new Intent("com.VALLELIA.JennieSoloMp3.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.VALLELIA.JennieSoloMp3.broadcast.STATE_CHANGED");
			iFilter.addAction("com.VALLELIA.JennieSoloMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.VALLELIA.JennieSoloMp3.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.VALLELIA.JennieSoloMp3.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.VALLELIA.JennieSoloMp3.broadcast.ERROR");
			iFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.VALLELIA.JennieSoloMp3.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.VALLELIA.JennieSoloMp3.SetRingtoneService.ERROR");
			iFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.VALLELIA.JennieSoloMp3.Audio456466.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.VALLELIA.JennieSoloMp3.Audio456466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.VALLELIA.JennieSoloMp3.Audio456466.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.VALLELIA.JennieSoloMp3.Audio456466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.VALLELIA.JennieSoloMp3.Audio456466.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Detaches from the playing service without stopping it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Audio456466_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The blink starts again when the service reconnects paused.
		stopBlinking();
		if (serviceBound || serviceStarted) {
			// A pending bind is undone as well. Unbinding leaves a service that was started with
			// startService playing;
			// serviceStarted is cleared so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so later updates look them up again. A null seekBar also ends
		// the progressUpdater loop.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		int statusBarColor = titleTextColor;
		applyThemeColors(statusBarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Helper methods:
	private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file. The list scroll position and player
        // state go to getPreferences, which is private to this activity.
        return getSharedPreferences("com.VALLELIA.JennieSoloMp3.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * valueOf never returns null and throws on an unknown name, so the fallbacks below run only
	 * when getPrefs returns null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(loadPlaylistMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Installs the adapter on first use, otherwise swaps its list, and scrolls to the saved top
	 * row. It then handles autoplay and reload, which need both the list and the service.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio456466));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			String name = "listIndex";
			int defaultValue = 0;		// default to the top of the list, if unknown
			int lastTopIndex = prefs.getInt(name, defaultValue);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastTopIndex);
			}
		}
		if (playlist != null && audioService != null) {
			boolean playlistHasChanged = true;
			boolean startPlayback = true;
			if (autoPlayTrack >= 0) {
				// playlistHasChanged is true when the service already plays this playlist. A
				// stopped service always starts the track. A paused one starts it only when it
				// holds another playlist, so a paused track of this list stays paused. A playing
				// service is left alone.
				playlistHasChanged = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(autoPlayTrack);
				}
				else if (audioService.isPaused()) {
					if (playlistHasChanged) {
						startPlayback = false;
					}
					if (startPlayback) {
						playTrackAt(autoPlayTrack);
					}
				}
				// autoPlayTrack is consumed even when nothing was started.
				autoPlayTrack = -1;
			}
			else if (reloadPending) {
				playlistHasChanged = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(0);
				}
				else if (audioService.isPaused()) {
					if (playlistHasChanged) {
						startPlayback = false;
					}
					if (startPlayback) {
						playTrackAt(0);
					}
				}
			}
			else {
				return;
			}
			reloadPending = false;
		}
	}

	/**
	 * Nothing is saved until the layout manager exists. The first fully visible row becomes
	 * listIndex, with -1 treated as 0.
	 */
	private void savePlaybackState() {
		int index = 0;		// defaults to the top of the list, if unknown
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						index = playlist.getCurrentIndex();
						editor.putInt("currentTrack", index);
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isServiceOnCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 writing settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			if (!Settings.System.canWrite(this))
				return false;
		return true;
	}

	/**
	 * PHONE_TYPE_NONE means the device has no phone radio. A missing TelephonyManager counts as
	 * having telephony.
	 */
	private boolean hasTelephony() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager != null ? manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true);
	}

	/**
	 * If the refresh item does not exist yet, only the request is remembered for
	 * onCreateOptionsMenu. Otherwise the item's view becomes a ProgressBar.
	 */
	private void showRefreshSpinner() {
		refreshSpinning = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinning = false;
	}

	/**
	 * Refreshes the controls from the service. They are enabled only when the service plays this
	 * activity's list. A position or duration of -1 means unknown and shows "0:00". While playing,
	 * progressUpdater is scheduled one second later.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			// According to this state variable, adjust onscreen UI elements:
			if (audioService != null && isServiceOnCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is reloaded from the service when its view was dropped, no status
					// was set, or the placeholder is showing.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					int secondsElapsed = audioService.getPosition();
					String timeString;
					if (secondsElapsed != -1) {
						seekBar.setProgress(secondsElapsed);
						timeString = TimeFormatter.format(secondsElapsed);
					}
					else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					int secondsTotal = audioService.getDuration();
					String totalTimeString;
					if (secondsTotal != -1) {
						totalTimeString = TimeFormatter.format(secondsTotal);
					}
					else {
						totalTimeString = "0:00";
					}
					setTotalTime(totalTimeString);
					if (audioService.isPlaying()) {
						int delayMillis = 1000;
						seekBar.postDelayed(progressUpdater, delayMillis);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Connect up the seek bar, if possible:
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServiceOnCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String timeString = TimeFormatter.format(progress);
							setCurrentTime(timeString);
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Without a matching service everything returns to the empty state and the rows
				// are redrawn to clear any playing marks.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The list is handed over through the manager's static slot before the SAVE intent starts,
	 * because the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent =
				new Intent("com.VALLELIA.JennieSoloMp3.Audio456466.PlaylistManager.action.SAVE", null, this, Audio456466_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", "Audio456466_playlist.json");
		Audio456466_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * The expander passed to the manager carries only the key, modes and id; the manager reads the
	 * tracks from the resource ids in the intent. The spinner stays until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
				new Intent("com.VALLELIA.JennieSoloMp3.Audio456466.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio456466_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio456466/playlist_883350_781143_456466";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadPlaylistMode();
		expander.repeatMode = loadRepeatMode();
		expander.playlistId = getClass().getName();
		Audio456466_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio456466_track_files);
		expandIntent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio456466_track_titles);
		expandIntent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio456466_track_descriptions);
		expandIntent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio456466_track_types);
		expandIntent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME",
				"Audio456466_playlist.json");
		expandIntent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshSpinner();
	}

	private void startBlinking() {
		if (blinkScheduler != null) {
			blinkScheduler.start();
		}
	}

	/**
	 * Stopping makes the time label visible again, so it is never left hidden in the middle of a
	 * blink. It needs the view to have been looked up.
	 */
	private void stopBlinking() {
		if (blinkScheduler != null && currentTimeView != null) {
			blinkScheduler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Service and BroadcastReceivers:
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null && isServiceOnCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			Playlist serviceList = null;
			if (playlist != null && audioService != null) {
				serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					boolean isAudioBook = false;
					audioService.setAutoStart(isAudioBook);
				}
				else {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						boolean isAudioBook = false;
						audioService.setAutoStart(isAudioBook);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((AudioListAdapter) adapter).setPlaylist(serviceList);
						}
					}
				}
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPending = false;
				}
				else if (reloadPending) {
					int startTrack = 0;
					playTrackAt(startTrack);
					reloadPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadCache("Audio456466_cache.dat");
			(cacheSyncTask = new CacheSyncTask()).activity = Audio456466.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnectionItem = null;
		}
	};

	/**
	 * Registered in onStart for the player's local broadcasts. Every broadcast is ignored unless
	 * the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServiceOnCurrentPlaylist()) {
				return;
			}
			if ("com.VALLELIA.JennieSoloMp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.STATE");
				intent.getIntExtra("com.VALLELIA.JennieSoloMp3.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						// Preparing already shows pause and clears the position so the controls
						// react before playback begins.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopped clears the title only if a real track title was showing.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the rows, because their look depends on the player
				// state.
				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.VALLELIA.JennieSoloMp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.VALLELIA.JennieSoloMp3.extra.SEEK_POSITION", 0);
					String timeString = null;
					seekBar.setProgress(seekPosition);
					timeString = TimeFormatter.format(seekPosition);
					setCurrentTime(timeString);
					return;
				}
				return;
			}
			if ("com.VALLELIA.JennieSoloMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. While stopped, a real title is
				// replaced by an empty one rather than new text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null) {
					AudioService.PlayerState state = audioService.getState();
					if (state == AudioService.PlayerState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
				return;
			}
			if ("com.VALLELIA.JennieSoloMp3.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.VALLELIA.JennieSoloMp3.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.ERROR_MESSAGE");
				// An error message is shown in the title line in place of the track name.
				if (message != null) {
					setTrackTitle(message);
				}
				return;
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service plays, and stops once playback ends or the
	 * service or seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int secondsElapsed = audioService.getPosition();
					if (secondsElapsed != -1) {
						seekBar.setProgress(secondsElapsed);
						String timeString = TimeFormatter.format(secondsElapsed);
						setCurrentTime(timeString);
					}
					else {
						seekBar.setProgress(secondsElapsed);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Continue the progress updates while playing:
						int delay = 1000;
						seekBar.postDelayed(progressUpdater, delay);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the visibility of the current-time label, giving the paused blink.
	 */
	private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int visible = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
				currentTimeView.setVisibility(visible);
				blinkVisible = !blinkVisible;
			}
		}
	});

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.VALLELIA.JennieSoloMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.VALLELIA.JennieSoloMp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Takes the manager's results. The loaded and expanded lists are read from the manager's
	 * static slot and get the stored repeat and shuffle modes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.VALLELIA.JennieSoloMp3.Audio456466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// list this activity showed before the load.
				boolean setResumeTrack = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode selectedRepeat = loadRepeatMode();
				Playlist.ShuffleMode selectedShuffle = loadPlaylistMode();
				Playlist newList = Audio456466_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = selectedRepeat;
					playlist.shuffleMode = selectedShuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// A loaded list is saved straight back, which the expanded branch leaves to
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (setResumeTrack) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();

					if (audioService != null && isServiceOnCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.VALLELIA.JennieSoloMp3.Audio456466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the list is built from scratch.
				expandPlaylist();
				return;
			}
			if ("com.VALLELIA.JennieSoloMp3.Audio456466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean setResumeTrack = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode selectedRepeat = loadRepeatMode();
				Playlist.ShuffleMode selectedShuffle = loadPlaylistMode();
				Playlist newList = Audio456466_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = selectedRepeat;
					playlist.shuffleMode = selectedShuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (setResumeTrack) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager delivered no list.
				hideRefreshSpinner();
				return;
			}
			if ("com.VALLELIA.JennieSoloMp3.Audio456466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if ("com.VALLELIA.JennieSoloMp3.Audio456466.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Only expand errors touch the UI, by hiding the spinner that
							// expandPlaylist started.
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
