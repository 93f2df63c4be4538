/*
 * Shows a list of audio tracks with a control bar (play, pause, skip, seek, shuffle, repeat) and
 * drives playback by sending intents to AudioService. While started it binds that service and
 * keeps the binding to AudioCacheService until destroyed. It also listens for local broadcasts
 * from the player, the ringtone service and Audio456356_PlaylistManager. The playlist is either
 * built at once from resource arrays or loaded or expanded by the manager service, whose results
 * arrive in PlaylistManagerReceiver and are handed on to the list adapter and the bound service.
 * Shuffle and repeat choices are kept in shared preferences and written to both the activity's
 * playlist and the service's. Row context-menu actions are routed by group id to track info,
 * sharing, cache downloads, playback, or setting a ringtone, notification sound or alarm sound
 * through a chain of permission steps.
 */
package com.VALLELIA.JennieSoloMp3;

import android.Manifest;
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.VALLELIA.JennieSoloMp3.AudioService.PlayerState;
import com.VALLELIA.JennieSoloMp3.Playlist.Advance;
import com.VALLELIA.JennieSoloMp3.Playlist.ExpandMode;
import com.VALLELIA.JennieSoloMp3.Playlist.RepeatMode;
import com.VALLELIA.JennieSoloMp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control-bar buttons and as the row-click and context-menu
 * listener of the list adapter; refreshPlaylistView passes this activity to the adapter for all
 * three roles.
 */
public class Audio456356 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.RowClickListener, AudioListAdapter.RowContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors player broadcasts into the control bar. It is registered with the local broadcast
     * manager in onStart and unregistered in onStop, so it only acts while the activity is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The playlist check runs before the action is looked at, so broadcasts of every kind,
            // errors included, are ignored while the service holds a different list. A service
            // playing another list therefore never changes this screen's controls.
            if (!isPlayingThisPlaylist()) return;

            if ("com.VALLELIA.JennieSoloMp3.broadcast.STATE_CHANGED".equals(action))
            {
                // Enum.valueOf below throws IllegalArgumentException for a name that is not a
                // PlayerState constant and NullPointerException when this extra is missing, so
                // every STATE_CHANGED sender must include a valid state name.
                String stateName = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.STATE");
                intent.getIntExtra("com.VALLELIA.JennieSoloMp3.extra.PLAYER_TYPE", 0);
                PlayerState newState = PlayerState.valueOf(stateName);
                switch (newState)
                {
                    // A new track is starting: the title comes from the service, pause replaces
                    // play, any blink stops, and the bar and elapsed time go back to zero before
                    // the first POSITION_CHANGED arrives.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // onStop sets seekBar to null, so the bar is looked up again here before
                        // it is reset, rather than skipping the reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when it shows a real track name; when it
                        // already shows the no-track string, that string stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // refreshPlayerUi reloads duration, position and title from the service
                        // and, because the service now reports playing, restarts the one-second
                        // progressUpdater loop.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // Paused starts the blinking of the elapsed time; Preparing, Stopped and
                        // Playing all stop it through stopTitleBlink.
                        if (blinkHandler != null) blinkHandler.start();
                        break;
                    }
                    default:
                        break;
                }

                // redisplay items for cache status
                RecyclerView.Adapter ba = recyclerView.getAdapter();
                // Runs after every state name, including those the switch ignores, so rows that
                // show per-track status are redrawn each time.
                if (ba != null) ba.notifyDataSetChanged();
            }
            else if ("com.VALLELIA.JennieSoloMp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Ticks are dropped while no seek bar is held, for example after onStop cleared it
                // and before refreshPlayerUi finds it again. The extra is used unchanged as bar
                // progress, so it must be in the same unit as getDuration, which sets the bar's
                // maximum.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.VALLELIA.JennieSoloMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.VALLELIA.JennieSoloMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // While the service is stopped and the title still shows a real track name,
                    // the title is blanked instead of taking the new text, which matches what the
                    // Stopped branch does.
                    if ((audioService != null) && (audioService.getState() == PlayerState.Stopped))
                    {
                        // have real track title
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.VALLELIA.JennieSoloMp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.VALLELIA.JennieSoloMp3.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.ERROR_MESSAGE");
                // Error text replaces the title only when the message extra is present; play
                // state, buttons and bar are left as they are.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.VALLELIA.JennieSoloMp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.VALLELIA.JennieSoloMp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the results of the load, expand, save and error actions that loadPlaylist,
     * expandPlaylist and savePlaylist send to Audio456356_PlaylistManager. The playlist itself is
     * read from the manager's static getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old playlist before it is replaced: true when the service
                // has no playlist or holds one that isSamePlaylist matches to the current one.
                // Stays false when audioService is null, which keeps the setPlaylist call further
                // down from running without a service.
                boolean needClearAndSet = false;
                if ( ((audioService != null) && (audioService.getPlaylist() == null)) ||
                        ( (audioService != null) && (audioService.getPlaylist() != null) && audioService.getPlaylist().isSamePlaylist(playlist) ))
                {
                    needClearAndSet = true;
                }

                // Modes are taken from the preferences, so the user's last shuffle and repeat
                // choice overrides whatever the loaded file stored.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio456356_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Done before the view is built so that the new object already carries the
                    // service's current track index when the adapter draws it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after a load writes the file again with the preference modes
                    // applied above.
                    savePlaylist();

                    // audioService is known to be non-null here because needClearAndSet can only
                    // be true when it is.
                    if (needClearAndSet)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // A paused playback of this list gets its blinking elapsed time back, since
                    // onStop stopped the blink.
                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == PlayerState.Paused)
                        {
                            if (blinkHandler != null) blinkHandler.start();
                        }
                    }
                }
            }
            else if ("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // playlist not found. Maybe first run
                expandPlaylist();
            }
            else if ("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as the loaded branch but without savePlaylist; the expand request
                // was already sent with SAVE_AFTER_EXPANDING set to true.
                boolean needClearAndSet = false;
                if ( ((audioService != null) && (audioService.getPlaylist() == null)) ||
                        ( (audioService != null) && (audioService.getPlaylist() != null) && audioService.getPlaylist().isSamePlaylist(playlist) ))
                {
                    needClearAndSet = true;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio456356_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needClearAndSet)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops even when the manager returned no playlist, so an
                // empty result does not leave it spinning.
                stopRefreshAnimation();
            }
            else if ("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING changes the screen, by stopping the spinner started in
                // expandPlaylist. A status name that is not a PlaylistStatus constant makes
                // valueOf throw.
                String statusName = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * -1 means not resolved yet; onCreate fills it through ThemeHelper, and both share paths turn
     * it into the name used when no track text exists.
     */
    int fallbackNameId = -1;

    /**
     * Holds the sound kind of a pending request, 1 ringtone, 2 notification, 3 alarm as in the
     * context-menu groups, which also serves as the runtime permission request code; -1 means no
     * request is pending.
     */
    private int permissionRequestTrack = -1;
    /**
     * Holds the list row whose track a pending request will set; it is reset to -1 together with
     * permissionRequestTrack whenever a request ends or is refused.
     */
    private int permissionRequestType = -1;
    /**
     * Refreshed from PodcastPreferences.getPlaybackType on each onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;

    private Toast toast = null;
    /**
     * primaryColor tints play, pause, skip, title and time texts, and active shuffle and repeat;
     * tintColor colors shuffle and repeat when off. Both are recomputed in applyThemeColors.
     */
    private int primaryColor = 0xdfffffff, toolbarColor, tintColor = 0xdfffffff;
    private AudioService audioService;
    /**
     * Becomes true only in onServiceConnected and false on disconnect or in onStop; a bind that is
     * requested but not yet connected is tracked by serviceBindRequested.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart does not bind twice while a bind is still
     * pending; onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Set in cacheConnection.onServiceConnected; onStart binds the cache service whenever it is
     * false, and onDestroy unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private static boolean enabled = true;

    /**
     * Address of a stream whose info is not fetched again while it stays the same (see isNewHtml);
     * kept across recreation by onSaveInstanceState.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be visible; cleared by the dialog's OK and cancel
     * handlers and saved so a recreated activity reloads the playlist without an age limit.
     */
    boolean showingTrackInfo;

    /**
     * Texts shown in the track info dialog; filled by showTrackInfo, read by onPrepareDialog and
     * saved across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's content, read from its scroll view on save and
     * reapplied after the dialog is shown again.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is wanted; set before showDialog(3), read by onPrepareDialog to start the
     * fetch, and cleared by showTrackInfo, by cancelling the progress dialog or when the asset
     * cannot be opened.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch in progress; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Shared by every instance of this activity because it is static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * When true the playlist comes from the manager through load and expand and is saved on stop
     * and reloaded on restart; when false onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;		// android resources + saved playlist file

    /**
     * When true, track 0 is started once both playlist and service are available;
     * refreshPlaylistView and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until the menu is built, or when refresh is
     * hidden. The spinner helpers defer through startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;	// start animation when action is given
    private boolean needRefreshAction;		// show "Refresh" action
    private boolean showShareAction = true;		// show "Share" action
	/**
	 * List shown by the adapter. The object can be replaced by a manager result or, in
	 * onServiceConnected, by the service's own copy, after which activity, adapter and service
	 * share one instance.
	 */
	private Playlist playlist;

	private AudioCacheControl pendingConnectionTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so that
	 * comparisons with the no-track string still work; saved across recreation.
	 */
	private String statusText;

	/**
	 * Lower-cases the activity type and appends _event, so it returns audio_event.
	 */
	private static String getAnalyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio456356_activity_title);
	}

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings page opened by
     * requestWriteSettingsThenSet.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
            case 50: {
                // comes back here from settings page after requesting WRITE_SETTINGS permission
                if (canWriteSettings()) {
                    // now go on to check storage permission
                    if ( (permissionRequestTrack != -1) && (permissionRequestType != -1) ) {
                        // The saved kind and row go on to the storage permission step, the second
                        // step of the chain.
                        requestStoragePermissionThenSet(permissionRequestTrack, permissionRequestType);
                    }
                }
                else {
                    // Without write access the pending kind and row are forgotten, so a later
                    // permission result cannot act on them.
                    permissionRequestTrack = -1;
                    permissionRequestType = -1;
                }
                break;
            }
            default:
                break;
            }
        // Runs for every request code, 50 included, so the base class sees each result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int i = view.getId();

			if (i == R.id.play)
			{
                // Play hands the activity's playlist to the service before sending the play
                // intent, so this button always plays this list, starting at the playlist's
                // current index or at 0 when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.PLAYER_TYPE", 0);
                    startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
                }
			}
			else if (i == R.id.pause)
			{
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
			}
			else if (i == R.id.stop)
			{
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
			}
			else if (i == R.id.prev)
			{
                // While the service holds this list, stepping is done by the service; otherwise
                // only the local current index moves and the rows redraw, and nothing starts
                // playing.
                if ( isPlayingThisPlaylist() )
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter ba = recyclerView.getAdapter();
                        if (ba != null) ba.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
			}
			else if (i == R.id.next)
			{
                if ( isPlayingThisPlaylist() )
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Without a playing service the next track is chosen by the playlist's own
                        // advance rule, marked as a manual step.
                        playlist.advance(Advance.MANUAL);
                        RecyclerView.Adapter ba = recyclerView.getAdapter();
                        if (ba != null) ba.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
			else if (i == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as on, so the toggle switches it to
				// SEQUENTIAL; setPlaylistMode saves the choice and shows the toast.
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL)
				{
                    // change play order at once now
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
                    // change play order at once now
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (i == R.id.indicator_repeat)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; each step is saved
				// and announced by setRepeatMode.
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

    /**
     * Items added by populateContextMenuItem use the row index as item id and the action as group
     * id, so both are read back here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int rowIndex = item.getItemId();
        // An INVALID_POSITION id marks an item that is not tied to a row, so it goes to the base
        // class.
        if (rowIndex == AdapterView.INVALID_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Remembers the item and opens the progress dialog; onPrepareDialog for id 3 then
            // starts the fetch that fills the info dialog.
            case 6: {
                // track info...
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(rowIndex);
                    if (aItem != null) {
                        aItem.source.isLiveStream();
                        trackInfoItem = aItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Ringtone, notification and alarm follow one chain: with write-settings access go
            // straight to the storage permission, otherwise ask for write-settings first. The
            // group id, 1, 2 or 3, is passed on as the sound kind.
            case 1: {
                // set ringtone
                if (ringtoneAllowed)
                {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, rowIndex);
                    }
                    else {
                        requestWriteSettingsThenSet(1, rowIndex);
                    }
				}
                break;
            }
            case 2: {
                // set notification sound
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, rowIndex);
                    }
                    else {
                        requestWriteSettingsThenSet(2, rowIndex);
                    }
                }
                break;
            }
            case 3: {
                // set alarm sound
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, rowIndex);
                    }
                    else {
                        requestWriteSettingsThenSet(3, rowIndex);
                    }
				}
                break;
            }
            case 4: {
                // share
                if (shareAllowed) {

                    // Stays null when there is no playlist or no item at the row, in which case
                    // only an error toast is shown and no share sheet opens.
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem shItem = playlist.getItem(rowIndex);
                        if (shItem != null) {
                            String text = describeNowPlaying(shItem);
                            if (text.length() == 0) {
                                // When the description comes back empty, the listening_to string
                                // is filled with the app name from fallbackNameId.
                                String fallbackName = ThemeHelper.resolveName(this, fallbackNameId);
                                text = getString(R.string.listening_to, fallbackName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // download file, then play it when cached
                if ( (playlist != null) ) {
                    AudioItem aItem = playlist.getItem(rowIndex);
                    if ( (aItem != null) && aItem.isCacheable() && !aItem.source.isLiveStream() ) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so a second download-and-play for another row does not reuse the first
                        // one's PendingIntent and its extras.
                        int requestCode = RequestCodes.next();
                        Playlist aPlaylist = playlist;
                        String title = aItem.title;
                        // when cache service tells audio to play, will tell audio which playlist,
                        // manager prefix, and provide PlaylistManager load intent for playing...
                        Intent playIntent = new Intent("com.VALLELIA.JennieSoloMp3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.TRACK_INDEX", rowIndex);
                        playIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.PLAYER_TYPE", 0);
                        if (aPlaylist != null) {
                            playIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.PLAYLIST_ID", aPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.PLAYLIST_MANAGER_PREFIX", Audio456356_PlaylistManager.getActionPrefix());
                        if ( (title != null) && !title.isEmpty() ) {
                            playIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.TITLE", title);
                        }
                        // The manager's load intent is wrapped as a service PendingIntent and
                        // attached as an extra, so it travels with the play intent.
                        Intent loadPlaylistIntent = Audio456356_PlaylistManager.createLoadIntent(this, "Audio456356_playlist.json");
                        PendingIntent intentPlaylist = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.PLAYLIST_LOAD_INTENT", intentPlaylist);
                        PendingIntent intentPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intentPlay != null) {
                            // With the cache service bound, the download starts through a direct
                            // call; otherwise a DOWNLOAD intent carrying the URI, the autoplay
                            // flag and the play PendingIntent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(aItem.uri, false, true, intentPlay);
                            } else {
                                Intent cacheIntent = new Intent("com.VALLELIA.JennieSoloMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI", aItem.uri);
                                cacheIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY_INTENT", intentPlay);
                                startService(cacheIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // download file
                if ( (playlist != null) ) {
                    AudioItem aItem = playlist.getItem(rowIndex);
                    if ( (aItem != null) ) {
                        // Only cacheable, non-live items are downloaded; other rows are ignored
                        // without a message.
                        if (aItem.isCacheable() && !aItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(aItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.VALLELIA.JennieSoloMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI", aItem.uri);
                                cacheIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // cancel download
                if ( (playlist != null) && (audioCacheService != null) ) {
                    AudioItem aItem = playlist.getItem(rowIndex);
                    if ( (aItem != null) ) {
                        audioCacheService.cancelDownload(aItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 share this branch.
            case 14:
            case 15: {
                // reset rowIndex as current playlist position before telling service to play
                playTrack(rowIndex);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service holds; for any other row they do nothing. startIndex is reset
                    // and autostart turned off before the intent is sent.
                    boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex);
                    if (currentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                // stop
                if (audioService != null && playlist != null) {
                    boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex);
                    if (currentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                // restart item from the start
                if (audioService != null && playlist != null) {
                    // For the service's current row, playback seeks to 0 and the cached progress
                    // is zeroed; for any other row only the cached progress is zeroed, which needs
                    // the cache service. Rows redraw only when one of these happened.
                    boolean updated = false;
                    boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex);
                    if (currentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(rowIndex), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(rowIndex), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter ba = recyclerView.getAdapter();
                        if (ba != null) ba.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                // remove cached file from cache
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(rowIndex);
                    if ( (aItem != null) ) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(aItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.VALLELIA.JennieSoloMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI", aItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);

        } // end of switch() on group id

        // Every handled group returns true, even when its guards let nothing happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the control bar and recycler must exist before a playlist is built,
        // because refreshPlaylistView and playTrack use recyclerView and its adapter.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio456356_activity_title);

        {
            // setInflatedId(NO_ID) leaves the inflated root with the id from its own layout rather
            // than one taken from the stub.
            ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
            if (musicControlsStub != null)
            {
                musicControlsStub.setLayoutResource(R.layout.music_controls);
                musicControlsStub.setInflatedId(View.NO_ID);
                View musicControls = musicControlsStub.inflate();
                if (musicControls == null)
                {
                    musicControlsStub.setVisibility(View.GONE);
                }
            }
        }

        {
            // Play and pause are kept in fields because updatePlayPauseButtons switches their
            // visibility often; the other buttons only need a listener.
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setOnClickListener(this);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setOnClickListener(this);
            }

            ImageButton onClickButton = (ImageButton) findViewById(R.id.prev);
            if (onClickButton != null)
            {
                onClickButton.setOnClickListener(this);
            }

            onClickButton = (ImageButton) findViewById(R.id.next);
            if (onClickButton != null)
            {
                onClickButton.setOnClickListener(this);
            }

            ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null)
            {
                shuffleButton.setOnClickListener(this);
            }

            ImageButton repeatButton= (ImageButton) findViewById(R.id.indicator_repeat);
            if (repeatButton != null)
            {
                repeatButton.setOnClickListener(this);
            }
        }

	    {
		    // The layout must contain this recycler, since the receivers, onClick and playTrack
		    // call recyclerView.getAdapter() without checking for null.
		    recyclerView = (RecyclerView) findViewById(R.id.recycler);

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);

            // use a linear layout manager
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
	    }

		if (fallbackNameId == -1)
		{
			// the app name stands in where the share text would otherwise be empty
			fallbackNameId = ThemeHelper.resolveNameId(this);
		}

		boolean isRecreating = false;
		boolean trackInfoPending = false;

        // Restores what onSaveInstanceState wrote. trackInfoPending records that the info dialog
        // was showing or a fetch was pending, which removes the age limit of the playlist load
        // below.
        if (savedInstanceState != null)
        {
            isRecreating = true;

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	        statusText = savedInstanceState.getString("StatusText");
	        // The saved title is shown at once, so the control bar is not blank before the service
	        // reconnects.
	        if (statusText != null)
	        {
		        setTrackTitle(statusText);
	        }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent; a row given here is played once playlist and service
            // are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, the source is chosen: expandable lists are
        // loaded from the saved file by the manager, other lists are built here from resource
        // arrays.
        if (!Audio456356_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio456356_track_types, R.array.Audio456356_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge = 86400000L; // 24 hours
                // The age limit drops to 0 when recreation found the info dialog open or a fetch
                // pending; the manager receives it as MAX_AGE_MILLISECS.
                if (showingTrackInfo || trackInfoPending) maxAge = 0;
                loadPlaylist(maxAge);
            }
            else
            {
                // Builds the list synchronously from the four parallel resource arrays, with the
                // preference modes and this class name as playlist id, then shows it;
                // expandPlaylist uses the same storage key and id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio456356/playlist_883350_781143_456356";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio456356_track_files,
                        R.array.Audio456356_track_titles, R.array.Audio456356_track_descriptions, R.array.Audio456356_track_types);
                resourceExpander.expandMode = ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
	    }
	    else
	    {
            if (!isRecreating)
            {
                // A load is already running and its PLAYLIST_LOADED broadcast will supply the
                // list. A fresh start still recomputes the expandable flags, while recreation
                // keeps the restored ones.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio456356_track_types, R.array.Audio456356_track_files);
            }
            if (Audio456356_PlaylistManager.isExpanding(this))
            {
                // Resumes the spinner for an expand that is still running from an earlier
                // instance.
                startRefreshAnimation();
            }
        }	// end if

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so the colors come from the toolbar theme.
        applyThemeColors(-1);

    }	// end of onCreate()

	@Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows the gathered track info and dialog 3 is the spinner shown while it is
        // fetched; both are managed dialogs, created once and refilled in onPrepareDialog.
        switch (id)
        {
            case 2:
            {
                // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's text fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Audio456356.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio456356.this.showingTrackInfo = false;
                            }
                        })
                        .create();

                return dialog;
            }
			case 3:
			{
				// getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling stops the fetch and forgets the item; removeDialog(3) throws
						// away the cached dialog so the next request builds a new one. Without a
						// running task nothing is cleared.
						if ( (trackInfoTask != null) )
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh appears only for expandable lists; a spinner asked for before the menu existed
        // starts now that the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    @Override
    protected void onDestroy()
    {
	    // The info fetch is cancelled and the service reference dropped. The playback binding was
	    // already undone in onStop, so only the cache binding is released here.
	    if ( (trackInfoTask != null) )
	    {
		    trackInfoTask.cancel(true);
		    trackInfoTask = null;
	    }

	    trackInfoItem = null;

        audioService = null;
        if (cacheServiceBound) unbindService(cacheConnection);

        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;

        boolean handled = true;
		int i = item.getItemId();
		if (i == R.id.goto_current_track)
		{
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (i == R.id.share)
        {
            String text = "";

            // With a loaded track in the service, the text is the listening_to title, plus one
            // space and the address for remote items; otherwise the playlist's current item is
            // described, if it has one.
            if ((audioService != null) && audioService.hasTrack())
            {
                String title = audioService.getTitle();
                if ( (title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem aItem = audioService.getCurrentItem();
                if (aItem != null)
                {
                    if (aItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += aItem.uri;
                    }
                }
            }
            else
            {
                if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
                {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
            }

            // The app name stands in when neither source gave text, so the share sheet always
            // opens with some text.
            if (text.length() == 0)
            {
                String fallbackName = ThemeHelper.resolveName(this, fallbackNameId);
                text = getString(R.string.listening_to, fallbackName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        }
        else if (i == R.id.refresh)
		{
            // save playback position
            savePlaybackState();

		    // Rebuilds the list from resources through the manager; the spinner runs until
		    // PLAYLIST_EXPANDED or an ERROR_EXPANDING error arrives.
		    expandPlaylist();

		    getAnalyticsEvent();
		    getActivityTitleForAnalytics();
        }
        else if (i == R.id.shuffle_mode_off)
        {
            shuffleMode = ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            // Shuffle items apply the mode and then report unhandled, so the base class is also
            // offered them.
            handled = false;
        }
        else if (i == R.id.shuffle_mode_on)
        {
            shuffleMode = ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            handled = false;
        }
        else if (i == R.id.repeat_mode_off)
        {
            // A repeat change needs a playlist; without one the item falls through to the base
            // class.
            if (playlist != null)
            {
                repeatMode = RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (i == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                repeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            }
            else
            {
	            handled = false;
            }
        }
        else if (i == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                repeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (i == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else
        {
            handled = false;
        }

        // Unhandled items are passed to the base class, and its answer is returned.
        if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	@Override
	protected void onPause()
	{
	    super.onPause();

		// List scroll and current track are saved each time the activity leaves the foreground.
		savePlaybackState();

		retainingInstance = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields; for dialog 3 the fetch that fits the item
        // is started: stream metadata for live items, tag reading from an asset or an address
        // otherwise.
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the no-title string.
                    String titleStr = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(titleStr);
                }

                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, artist, album, year, stream stats and description, shows
                // its heading, divider and text only when its field is non-empty, and hides all
                // three otherwise.
                if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
                {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
                {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) )
                {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // must do this after showing it
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the layout pass that sizes the newly
                            // visible text; scrolling at once could be clamped to the old content
                            // height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            if (trackInfoItem != null)
            {
                boolean live = trackInfoItem.source.isLiveStream();
                if (live)
                {
                    // A stream whose address equals lastBadHtml is not queried again; its dialog
                    // opens at once with empty info.
                    if (isNewHtml(trackInfoItem.uri))
                    {
                        final AudioItem item = trackInfoItem;

                        // The listener receives the stream metadata for this item and is expected
                        // to pass it on to showTrackInfo.
                        MetadataTask task = new MetadataTask(new Audio456356_MetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(trackInfoItem, TrackInfo.empty());
                    }
                }
                else
                {
                    // not live...
                    final AudioItem item = trackInfoItem;
                    TrackInfoListener receiver = new Audio456356_TrackInfoListener(this, item);

                    if (trackInfoItem.isAsset())
                    {
                        final AssetInfoTask task = new AssetInfoTask(receiver);
                        trackInfoTask = task;

                        try
                        {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            String assetPath = uri;
                            // Asset paths are joined to the playlist folder, for example folder
                            // music and uri a.mp3 give music/a.mp3; a null or empty folder leaves
                            // the uri as it is.
                            if ( (folder != null) && !"".equals(folder) )
                            {
                                assetPath = folder + "/" + uri;
                            }

                            // openFd throws IOException when the asset is missing or is stored
                            // compressed in the package.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        }
                        catch (IOException io)
                        {
                            io.printStackTrace();

                            // On failure the pending state is cleared, and the info dialog opens
                            // with the item's own title and description, posted so it runs after
                            // this prepare call returns.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Open the info dialog with the item's own title and description.
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio456356_ShowPlainTrackInfo(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Items that are neither live nor assets are read from their address.
                        final UrlInfoTask task = new UrlInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Without an item, for example when the fetch was cancelled, a failure display is
                // posted.
                if (uiHandler != null)
                {
                    uiHandler.post(new Audio456356_ShowTrackInfoFailure(this));
                }
            }
        }
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;

        // Each time the menu opens, the submenu item matching the stored modes is checked; any
        // shuffle mode other than SEQUENTIAL checks the on item, and any repeat mode other than
        // the two named ones checks off.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null)
        {
            SubMenu sm = mi.getSubMenu();
            if (sm != null)
            {
                shuffleMode = getShuffleMode();
                int shuffleItem = R.id.shuffle_mode_on;
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    shuffleItem = R.id.shuffle_mode_off;
                }
                mi = sm.findItem(shuffleItem);
                if (mi != null)
                {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null)
        {
            SubMenu sm = mi.getSubMenu();
            if (sm != null)
            {
                repeatMode = getRepeatMode();
                int repeatItem = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mi = sm.findItem(repeatItem);
                if (mi != null)
                {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the sound kinds that requestStoragePermissionThenSet uses as request
        // codes; when granted, the row saved in permissionRequestType is set as that kind.
        switch (requestCode) {
        case 1: // ring
        case 2: // notify
        case 3: { // alarm

            // A denial, or an empty result when the request was interrupted, does nothing beyond
            // clearing the pending fields after the switch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (requestCode == 1) {
                    // now change ringtone
                    int rowIndex = permissionRequestType;
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(rowIndex, ringtoneType);
                }

                else if (requestCode == 2) {
                    // now change notification sound
                    int rowIndex = permissionRequestType;
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(rowIndex, ringtoneType);
                }

                else if (requestCode == 3) {
                    // now change alarm sound
                    int rowIndex = permissionRequestType;
                    int ringtoneType = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(rowIndex, ringtoneType);
                }
            }

            break;

        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // we're finished with these...
        permissionRequestTrack = -1;
        permissionRequestType = -1;
    }

    @Override
    protected void onRestart()
    {
		super.onRestart();

		// Back from the background, an expandable list is refreshed according to the manager's
		// stored status: EXPANDED starts a new expand, SAVED a load that accepts files up to 24
		// hours old, and other statuses leave the list as it is.
		if (playlistExpandable)
		{
			AdLoader.resume();

			// note: this will only refresh if playlist is expandable
			// (automatic/refresh, and Android resources are specified)
			PlaylistStatus status = Audio456356_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // onCreate() already restores the saved values
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle outPersistentState)
    {
        super.onSaveInstanceState(outPersistentState);

        // Writes the fields onCreate reads back. The info dialog's scroll is read only while it is
        // showing; otherwise the key is left out and onCreate reads 0.
        if (trackInfoItem != null)
        {
            outPersistentState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outPersistentState.putString("LastBad7Html", lastBadHtml);

        outPersistentState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outPersistentState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outPersistentState.putString("TrackInfoTitle", trackInfoTitle);
        outPersistentState.putString("TrackInfoAlbum", trackInfoAlbum);
        outPersistentState.putString("TrackInfoArtist", trackInfoArtist);
        outPersistentState.putString("TrackInfoYear", trackInfoYear);
        outPersistentState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outPersistentState.putString("TrackInfoDescription", trackInfoDescription);

        outPersistentState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outPersistentState.putBoolean("NeedRefreshAction", needRefreshAction);
        outPersistentState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outPersistentState.putString("StatusText", statusText);
    }

	@Override
	protected void onStart()
	{
		super.onStart();

		// Binds both services and registers the three receivers for the started period; a receiver
		// field is null only while it is unregistered, which keeps each receiver registered once.
		playerType = PodcastPreferences.getPlaybackType(this);

		// tie to the AudioService
		if ( (!serviceBound) && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// With BIND_AUTO_CREATE the service is created if needed; the result arrives in
			// playbackConnection.
			Intent intent = new Intent("com.VALLELIA.JennieSoloMp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
		// The cache binding has no requested flag, so it is tried again on every start until
		// onServiceConnected sets cacheServiceBound.
		if (!cacheServiceBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.VALLELIA.JennieSoloMp3.broadcast.STATE_CHANGED");
            filter.addAction("com.VALLELIA.JennieSoloMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.VALLELIA.JennieSoloMp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.VALLELIA.JennieSoloMp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.VALLELIA.JennieSoloMp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.VALLELIA.JennieSoloMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VALLELIA.JennieSoloMp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

	    // audioService keeps its reference from an earlier binding until onDestroy and is null on
	    // the first start; in that case the controls show the no-track state until
	    // playbackConnection redraws them.
	    refreshPlayerUi();
	}

	@Override
    protected void onStop()
    {
        super.onStop();

        // Undoes onStart: an expandable list is saved unless the manager reports it is saving or
        // expanding, the cache sync and blink stop, the playback binding and all receivers go, and
        // cached views are dropped; the cache binding stays until onDestroy.
        if (playlistExpandable && !Audio456356_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The blink starts again when the service reconnects paused.
        stopTitleBlink();

        // A completed or a pending bind is undone; both flags are reset, so onStart binds again next time.
        if (serviceBound || serviceBindRequested)
        {
            // Unbinding also covers a bind that never connected, so a later start cannot leave two
            // bindings.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

	    // Forgotten so the next start looks the views up again, and so refreshPlayerUi rewrites
	    // the title.
	    trackTitleView = null;
        seekBar = null;

	    stopRefreshAnimation();
    }

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb)
	{
		// -1 means no swatch: the control bar keeps its background, but the text color is still
		// applied.
		if (swatchRgb != -1)
		{
			toolbarColor = swatchRgb;
			LinearLayout musicLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicLayout != null)
			{
				musicLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleTextRgb);
	}

    @Override
    protected void onUserLeaveHint()
    {
    }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

    @Override
    public void onPlaylistItemClick(int rowIndex)
    {
        // Negative rows, such as a click on a row being removed, are ignored.
        if (rowIndex < 0) return;

        playTrack(rowIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();

    }

    @Override
    public void populateContextMenuItem(ContextMenu menu, int rowIndex)
    {
        // Each entry uses the action as group id and the row as item id, which
        // onContextItemSelected reads back. Track info appears only when the row has an item, and
        // ringtone only on a device that reports a phone.
        if ( (playlist != null) && playlist.isValidIndex(rowIndex) )
        {
            AudioItem aItem = playlist.getItem(rowIndex);
            if (aItem != null)
            {
                menu.setHeaderTitle(aItem.title);
                menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private String describeNowPlaying(AudioItem aItem)
    {
	    // Builds title (artist, album, year) using only the parts present, then appends the
	    // address for remote items; without a title the address alone is used. For example title
	    // Song with album B on a local file gives Song (B). The result always goes through the
	    // listening_to string.
	    String text = "";

	    if (aItem != null)
	    {
		    String title = aItem.title;
		    if ( (title != null) && (title.length() > 0) )
		    {
			    text = title;
			    String artist = aItem.artist;
			    String album = aItem.album;
			    String year = aItem.year;
			    boolean hasArtist = (artist != null) && (artist.length() > 0);
			    boolean hasAlbum = (album != null) && (album.length() > 0);
			    boolean hasYear = (year != null) && (year.length() > 0);
			    if ( hasArtist || hasAlbum || hasYear )
			    {
				    text += " (";
				    if (hasArtist)
				    {
					    text += artist;
					    if (hasAlbum)
					    {
						    text += ", " + album;
					    }
					    if (hasYear)
					    {
						    text += ", " + year;
					    }
				    }
				    else if (hasAlbum)
				    {
					    text += album;
					    if (hasYear)
					    {
						    text += ", " + year;
					    }
				    }
				    else if (hasYear)
				    {
					    text += year;
				    }
				    text += ")";
			    }

			    if (aItem.isRemote())
			    {
				    if (text.length() > 0) text += " ";
				    text += aItem.uri;
			    }
		    }
		    else
		    {
			    String uri = aItem.uri;
			    if ( (uri != null) && (uri.length() > 0) )
			    {
				    text = aItem.uri;
			    }
			    // else stays blank
		    }
	    }
		return getString(R.string.listening_to, text);

    }

    // Empties the track-info fields before they are filled for another track.
    void clearTrackInfo()
    {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    // The info of a newly shown track starts at its top.
    void updateTrackInfoViews()
    {
        // The info of a newly shown track starts at its top.
        trackInfoScrollY = 0;
    }

    // Drops the info dialog, so that the next showDialog builds it from the fields.
    void refreshTrackInfo()
    {
        removeDialog(2);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // Receives fetched info, or TrackInfo.empty() when there is none. The pending fetch is
        // cleared at once, and on the UI thread the progress dialog is closed and the fields for
        // dialog 2 are filled.
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    String title, shoutcast;
					// TrackInfo.empty() is compared by identity, so it must return the same
					// object every time.
					if ((info != null) && (info != TrackInfo.empty()))
					{
		                // With real info the title gains the stream name after a blank line, and
		                // the stream section lists status, current and unique listeners, peak,
		                // maximum and bitrate on separate lines.
		                String eol = System.getProperty("line.separator");
						if (info.getStreamName().length() > 0)
						{
							title = item.title + eol + eol + info.getStreamName();
						}
						else
						{
							title = item.title;
						}

	                	shoutcast =
            				(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline) ) + eol +
            				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
            				getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
            				getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
            				getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						title = item.title;
						shoutcast = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
	                trackInfoDescription = item.description;
	                trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog(2) reuses a dialog built earlier, and onPrepareDialog refills it
					// from the fields just set; refreshTrackInfo removes it to force a new one.
					showDialog(2);
			        isNewHtml(item.uri);
                }
            });
        }

    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands the service the new playlist object while keeping the track the service is on.
        // When the service holds a list that is neither identical to the current one nor the same
        // playlist as the new one, nothing changes.
        if ( (audioService != null) && (newPlaylist != null) )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                // When the service's list is identical to the activity's current one, index
                // recovery is skipped and only the state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    // service is playing some other list; leave it alone
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // restore current track index from service
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one that no longer points at the service's current item,
                    // cannot be trusted; the item is then searched in the new list, first as an
                    // item and then by its URI.
                    if ( (newIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()) )
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        newIndex = -1;
                        if (serviceItem != null)
                        {
                            newIndex = newPlaylist.indexOfItem(serviceItem);
                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                    }
                    // When the search finds nothing, -1 fails isValidIndex and the new list keeps
                    // its own index.
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes over the service's player state, which savePlaybackState
                // later stores by name.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode)
    {
        // SHUFFLE keeps the current drawable and colors it primaryColor; SEQUENTIAL and any other
        // mode set the plain shuffle icon in tintColor.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;

            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // the track info of a stream is only fetched again once the address differs from the last bad one
    private boolean isNewHtml(String currentHtml)
    {
        // A null address never counts as new.
        return (currentHtml != null) && !currentHtml.equals(lastBadHtml);
    }

    private void playTrack(int rowIndex)
    {
        // Makes the row current, then, when the adapter has an item there and a service reference
        // exists, hands the playlist to the service and sends a play intent for that row.
        if (playlist != null)
        {
            playlist.setCurrentIndex(rowIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(rowIndex);
        }

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;		// always play first local track in the URI path
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.TRACK_INDEX", rowIndex);
            startService(intent);
            // Dropped so refreshPlayerUi rewrites the title from the service.
            trackTitleView = null;

            // If not bound yet, the same intent is used to bind, and playbackConnection then
            // redraws the controls; otherwise they are redrawn now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
	    }
    }

	private void refreshPlayerUi()
	{
		// The seek bar is looked up again on every call because onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Fills bar, times and title from the service while it holds this list; otherwise the
			// idle state is shown. A position or duration of -1 shows as 0:00.
			if ( (audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when the view was dropped or no real title is
					// shown, so a title set by a broadcast is kept.
					if ( (trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)) )
					{
						setTrackTitle(audioService.getTitle());
					}
					int position = audioService.getPosition();
					String text = "0:00";
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTime(text);

					position = audioService.getDuration();
					text = "0:00";
					if (position != -1)
					{
						text = TimeFormatter.format(position);
					}
					setTotalTime(text);

					if (audioService.isPlaying())
					{
						// Starts the one-second progressUpdater loop, which reposts itself for as
						// long as the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each refresh. Only user drags seek, and
				// only while the service holds this list; the label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);

			}
			else
			{
				// The bar is disabled and zeroed; the maximum is set only when a track is loaded.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);		// max set when track is loaded

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

			    RecyclerView.Adapter ba = recyclerView.getAdapter();
			    if (ba != null)
				{
					ba.notifyDataSetChanged();
				}

			}
		}

	}

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to read the saved file; the outcome reaches PlaylistManagerReceiver as
        // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to expanding.
        Intent intent = new Intent("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.action.LOAD", null, this, Audio456356_PlaylistManager.class);
        intent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", "Audio456356_playlist.json");
        intent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.action.SAVE", null,
                this, Audio456356_PlaylistManager.class);
        intent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", "Audio456356_playlist.json");
        // The playlist reaches the manager through its static current-playlist slot, not through
        // the intent, so it must be set before the service is started.
        Audio456356_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void expandPlaylist()
    {
        // Seeds the manager with a playlist built only from id, storage key and modes, then asks
        // it to fill tracks from the four resource arrays and save the result. The spinner starts
        // now and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
        Intent intent = new Intent("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio456356_PlaylistManager.class);
	    // create an initial playlist and set it to the playlist manager,
	    // which will set expanded track properties
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio456356/playlist_883350_781143_456356";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
	    Audio456356_PlaylistManager.setCurrentPlaylist(expander.build());

	    intent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456356_track_files);
	    intent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456356_track_titles);
	    intent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456356_track_descriptions);
	    intent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456356_track_types);
	    intent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", "Audio456356_playlist.json");
	    intent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
	    // Creates the adapter on first use, otherwise swaps its playlist; then restores the saved
	    // scroll row and, with both playlist and service present, handles a pending autoplay.
	    if (recyclerView == null) return;

	    if (recyclerView.getAdapter() == null)
	    {
		    recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio456356));
	    }
        else
	    {
            AudioListAdapter alAdapter = (AudioListAdapter) recyclerView.getAdapter();
		    if (alAdapter != null)
		    {
			    alAdapter.setPlaylist(playlist);
		    }
	    }

        // restore scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Reads the per-activity preferences written by savePlaybackState, not getPrefs, where the
        // modes live.
        if (prefs != null)
        {
            // This uses the per-activity preferences, not getPrefs, which hold the modes.
            int listIndex = prefs.getInt("listIndex", 0);
	        if (layoutManager != null)
	        {
	            layoutManager.scrollToPosition(listIndex);
	        }

        }

        if ( (playlist != null) && (audioService != null) )
        {
	        boolean sameService;
            // A row from the launching intent plays only when the service is preparing, or paused
            // while holding a different playlist; the request is used up either way.
            if (autoPlayTrack >= 0)
            {
	            sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameService) )
                {
                    playTrack(autoPlayTrack);
                }
	            autoPlayTrack = -1;
            }
            else
            {
        	    // Without any autoplay request the method returns early and autoPlayPending is not
        	    // touched.
        	    if (!autoPlayPending)
        	    {
        		    return;
        	    }
    		    sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameService) )
                {
                    playTrack(0);
                }
		    }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
	    // Named preferences holding the shuffle and repeat modes; scroll row, player state and
	    // current track go to getPreferences instead.
	    return getSharedPreferences("com.VALLELIA.JennieSoloMp3.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // REPEAT_MODE defaults to OFF. Because getString with a default and valueOf never
            // produce null, the fallbacks below run only if the preferences object is null; a
            // stored name that is not a constant makes valueOf throw.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // PLAYLIST_MODE defaults to SEQUENTIAL, with the same fallback and throwing rules as
            // getRepeatMode.
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackState()
    {
	    // save scroll position
	    if (layoutManager != null)
	    {
		    // Stores the first fully visible row, 0 when none is fully visible, and with a
		    // playlist also its player state name and current index. Nothing is written without a
		    // layoutManager; commit writes synchronously.
		    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (listIndex == -1) listIndex = 0;
		    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		    if (prefs != null)
		    {
			    SharedPreferences.Editor editor = prefs.edit();
			    if (editor != null)
			    {
				    editor.putInt("listIndex", listIndex);
				    if (playlist != null)
				    {
					    // Requires the playlist to have a player state, since name() is called on
					    // it.
					    editor.putString("playerState", playlist.playerState.name());
					    editor.putInt("currentTrack", playlist.getCurrentIndex());
				    }
				    editor.commit();
			    }
		    }
	    }

    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        // OK and Cancel share one click listener, which tells them apart by the button argument;
        // back or an outside touch goes to the cancel listener.
        android.support.v7.app.AlertDialog builder =
        		new android.support.v7.app.AlertDialog.Builder(this)
        		.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        builder.show();
    }

    private void requestWriteSettingsThenSet(int track, int type) {

        // Stores the pending kind and row, then asks the user before opening the system
        // write-settings page for this package; onActivityResult with code 50 continues. Any
        // answer but OK, or a cancel, forgets the request.
        permissionRequestTrack = track;
        permissionRequestType = type;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.VALLELIA.JennieSoloMp3"));
                    startActivityForResult(intent, 50);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    permissionRequestTrack = -1;
                    permissionRequestType = -1;
                    break;
                }
                default: {
                    permissionRequestTrack = -1;
                    permissionRequestType = -1;
                    break;
                }
                }
            }
        }; // end of onClick listener

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestTrack = -1;
                permissionRequestType = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, dialogClickListener, cancelListener);

        // onActivityResult() continues with the storage permission
    }

    private void requestStoragePermissionThenSet(int track, int type) {

        // Second step of the chain: with storage write granted the sound is set at once; otherwise
        // the runtime request uses the kind as request code, so onRequestPermissionsResult knows
        // which sound to set.
        permissionRequestTrack = track;
        permissionRequestType = type;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // When the system advises an explanation, a confirm dialog comes first and the request is
        // sent only after OK.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {

                // explain first, then request the permission if the user agrees
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            String[] permissions = {permission};
                            // Reads permissionRequestTrack rather than the argument because the
                            // click comes later; it still holds the kind stored above unless a
                            // cancel reset it.
                            ActivityCompat.requestPermissions(Audio456356.this, permissions, permissionRequestTrack);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            permissionRequestTrack = -1;
                            permissionRequestType = -1;
                            break;
                        }
                        default: {
                            permissionRequestTrack = -1;
                            permissionRequestType = -1;
                            break;
                        }
                        }
                    }
                }; // end of onClick listener

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestTrack = -1;
                        permissionRequestType = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, dialogClickListener, cancelListener);

            } else {

                // permission has not been requested yet, so request it now and wait for result
                String[] permissions = {permission};
                ActivityCompat.requestPermissions(Audio456356.this, permissions, track);
            }
        }
        else
        {
            // permission is already granted
            // start setting ringtone now, using the track & type that we came in with
            int trackIndex = type;
            int ringtoneType = -1;
            // Here track carries the kind and type the row, which is why trackIndex is taken from
            // type.
            if (track == 1) {
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
            }
            else if (track == 2) {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
            }
            else if (track == 3) {
                ringtoneType = RingtoneManager.TYPE_ALARM;
            }
            // A kind outside 1 to 3 sets nothing but still clears the pending fields.
            if (ringtoneType != -1) {
                startSetRingtone(trackIndex, ringtoneType);
            }

            // we're finished with these...
            permissionRequestTrack = -1;
            permissionRequestType = -1;

        }    // end else

    }	// end of requestStoragePermissionThenSet()

    private void startSetRingtone(int rowIndex, int ringtoneType)
    {
        // Checks in order: external storage mounted, a playlist, a valid row with an item, not a
        // live stream, and a phone when a ringtone is wanted; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem aItem = null;
                if (playlist.isValidIndex(rowIndex))
                {
                    aItem = playlist.getItem(rowIndex);
                }
                if (aItem != null)
                {
                    if (aItem.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the
                    // RingtoneManager type; SetRingtoneReceiver listens for its two result
                    // actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.VALLELIA.JennieSoloMp3.SetRingtoneService.AUDIO_ITEM", aItem);
                    intent.putExtra("com.VALLELIA.JennieSoloMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.VALLELIA.JennieSoloMp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        // Only the three RingtoneManager types used here have names; any other value throws.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    // ringtones can be set unless the device reports it has no phone at all
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        // A missing TelephonyManager counts as having a phone.
        return true;
    }

    private void showToast(String message)
    {
        // Reuses one Toast and replaces its text, so quick mode changes update one message instead
        // of queueing several; null or empty messages are ignored.
        if ( (message != null) && (message.length() > 0) )
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String current)
    {
		// The view is looked up once and then kept.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(current);
		}
    }

	private void setTotalTime(String current)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(current);
		}
	}

    private void setTrackTitle(String title)
    {
		// statusText is updated even when the view cannot be found, so comparisons elsewhere still
		// see the latest text.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
    }

    private void setPlaylistMode(ShuffleMode shuffleMode, String toast)
    {
        // Applies the mode to the activity's list and to the service's list, shuffling each when
        // it is turned on. The service's list is shuffled only when hasSameOrder says its order
        // differs from the activity's list; the choice is then saved under PLAYLIST_MODE.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist aPlaylist = null;
        if (audioService != null)
        {
            aPlaylist = audioService.getPlaylist();
        }
        if (aPlaylist != null)
        {
            aPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
	            boolean isNewList = true;
	            if (playlist != null)
	            {
		            boolean isSame = aPlaylist.hasSameOrder(playlist);
	            	if (isSame) isNewList = false;
	            }
	            if (isNewList)
	            {
		            aPlaylist.shuffle();
	            }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ( (toast != null) && (toast.length() > 0) )
        {
            showToast(toast);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode)
    {
        // OFF shows the plain icon in tintColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
        // plain icon, both in primaryColor; the final setColorFilter after the switch sets the
        // color in every listed case.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(RepeatMode mode, String toast)
    {
        // Unlike shuffle, repeat reaches the service through setRepeatMode rather than by editing
        // the service's playlist; the activity's list and the REPEAT_MODE preference are updated
        // too.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ( (toast != null) && (toast.length() > 0) )
        {
            showToast(toast);
        }
    }

    private void stopTitleBlink()
    {
        // Leaves the elapsed time visible; does nothing while currentTimeView has not been looked
        // up yet.
        if ( (blinkHandler != null) && (currentTimeView != null) )
        {
			blinkHandler.stop();

			currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation()
    {
        // Replaces the refresh action with a progress bar. Before the menu exists it sets
        // startProgressWhenReady instead, which onCreateOptionsMenu acts on and
        // onSaveInstanceState keeps.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        }
        else
        {
            // menu not created yet; start once it is
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Clears the deferred start too, so a menu built later does not show a spinner.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void applyThemeColors(int swatchTextRgb)
    {
        // primaryColor comes from the swatch text color, or from the toolbar theme's icon color
        // when -1 is passed; with -1 and no toolbar theme it keeps its previous value. tintColor
        // is then derived from the theme, starting from primaryColor.
        if (swatchTextRgb == -1)
        {
            int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0)
            {
                Context themeContext = ThemeUtils.getThemeDefinition(this, themeResourceId);
                swatchTextRgb = ThemeUtils.getIconColor(themeContext);
                primaryColor = swatchTextRgb;
            }
        }
        else
        {
            primaryColor = swatchTextRgb;
        }

        tintColor = primaryColor;
        int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0)
        {
            Context themeContext = ThemeUtils.getThemeDefinition(this, themeResourceId);
            tintColor = ThemeUtils.getTintColor(themeContext, primaryColor);
        }

        // Play, pause, skip and texts take primaryColor; shuffle and repeat take tintColor until
        // their indicators recolor them.
        ImageView button = (ImageView) this.findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) this.findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) this.findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }

        button = (ImageView) this.findViewById(R.id.prev);
        if (button != null)
        {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) this.findViewById(R.id.next);
        if (button != null)
        {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) this.findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Row to start once playlist and service are ready, from the AutoPlayTrack extra; -1 means
     * none.
     */
    private int autoPlayTrack = -1;

    /**
     * Visibility the elapsed-time label gets on the next blink step.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Each step flips the elapsed-time label between visible and invisible; BlinkScheduler decides
     * when steps run.
     */
    private BlinkScheduler blinkHandler = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    private final Handler uiHandler = new Handler();

    private void updatePlayPauseButtons(boolean playing)
    {
        // Play and pause get opposite visibility: pause only when playing and the service holds
        // this list, play otherwise.
        boolean runningHere = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (runningHere)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (runningHere)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the
        // answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

	private boolean isPlayingThisPlaylist()
	{
		// Compares playlists only; the service may be playing, paused or stopped.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    private Runnable progressUpdater = new Runnable()
    {
	    @Override
	    public void run()
		{
			// Pushes the position to the bar and label once and reposts itself after one second
			// while the service plays, so the loop ends by itself when playback stops or onStop
			// clears the bar.
			if (audioService == null) return;

			if (seekBar == null) return;

			int position = audioService.getPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);

				String text = TimeFormatter.format(position);
				setCurrentTime(text);
			}
			else
			{
				// -1 goes to setProgress, and the progress bar clamps it to its minimum.
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
	    }
    };

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service)
	    {
	        // On connect the service is stored and the controls redrawn, the blink resumes if
	        // paused on this list, and playlists are reconciled before pending autoplay runs and
	        // the mode indicators refresh.
	        audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
	        serviceBound = true;

	        refreshPlayerUi();

			if ( (audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == PlayerState.Paused))
			{
				if (blinkHandler != null) blinkHandler.start();
			}

	        if ( (playlist != null) && (audioService != null) )
	        {
		        // A service without a list, or with an empty one, gets the activity's list. A
		        // service already on the same playlist supplies its own object, which the activity
		        // and adapter then use, so all three edit one instance.
		        Playlist loadedPlaylist = audioService.getPlaylist();
		        if ( (loadedPlaylist == null) || (loadedPlaylist.size() == 0) )
		        {
			        audioService.setPlaylist(playlist);
			        audioService.startIndex = 0;
			        audioService.setAutoStart(false);
		        }
		        else if (playlist.isSamePlaylist(loadedPlaylist))
				{
					playlist = loadedPlaylist;

			        audioService.startIndex = 0;
			        audioService.setAutoStart(false);

	                AudioListAdapter alAdapter = (AudioListAdapter) recyclerView.getAdapter();
			        if (alAdapter != null)
	                {
		                alAdapter.setPlaylist(loadedPlaylist);
	                }
				}

	            // A pending row from the launching intent wins over the plain track-0 autoplay;
	            // either is used up here.
	            if (autoPlayTrack >= 0)
	            {
	                playTrack(autoPlayTrack);
	                autoPlayTrack = -1;
	                autoPlayPending = false;
	            }
	            else
	            {
	                if (autoPlayPending == true)
	                {
	                    playTrack(0);
	                    autoPlayPending = false;
	                }
	            }
	        }

	        ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

	        RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name)
	    {
	        // Only the flag is cleared; audioService keeps the old reference.
	        serviceBound = false;
	    }
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service)
	    {
	        // On connect the cache files are selected in this order, and CacheSyncTask starts
	        // matching cache records against the list in the background.
	        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.switchFile("audio_cache.dat");
	        audioCacheService.loadCache("Audio456356_cache.dat");
			(cacheSyncTask = new CacheSyncTask()).activity = Audio456356.this;
			cacheSyncTask.execute();

	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name)
	    {
	        cacheServiceBound = false;
		    pendingConnectionTask = null;
	    }
	};

	/**
	 * Background pass over the playlist that repairs cache records: saved files that are gone lose
	 * their saved mark, finished downloads gain it or fall back to NONE, queued items start when
	 * online, and playing marks follow the service's current track.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set right after construction and before execute; the background thread reads the
		 * activity's fields through it.
		 */
		Audio456356 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if ( (activity.playlist != null) && (activity.audioCacheService != null) )
			{
				// The file checks below also require Wi-Fi, so while off Wi-Fi every tracked saved
				// item is marked unsaved and every tracked DOWNLOADED item goes back to NONE.
				boolean onWifi = ConnectivityUtils.isWifiConnected();
				boolean connected = ConnectivityUtils.isAvailable();

				if (activity.audioService != null)
				{
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// For another list the current item is AudioItem.empty(), so isSameAs is
					// checked against that instead of the service's item.
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						// Cancellation is checked before each row, so onStop ends the pass after
						// at most one more row.
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cItem = activity.audioCacheService.getItem(uri);
								if (cItem.saved)
								{
									boolean fileExists = onWifi &&
										 (activity.audioCacheService != null &&
										  cItem.fileName != null && cItem.fileName.length() > 0 &&
	                                      new File(activity.audioCacheService.getPath(uri)).exists());

									if (!fileExists)
									{
										activity.audioCacheService.setSaved(uri, false);
										changed = true;
									}

								}
								else if (cItem.status == CacheItem.Status.DOWNLOADED)
								{
									boolean fileExists = onWifi &&
											 (activity.audioCacheService != null &&
											 cItem.fileName != null && cItem.fileName.length() > 0 &&
                                             new File(activity.audioCacheService.getPath(uri)).exists());

									if (fileExists)
									{
										activity.audioCacheService.setSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}

								CacheItem.Status status = cItem.status;
								// Queued items start downloading only while a connection is
								// available; PLAYING or STREAMING marks on rows that are not the
								// service's current track become STOPPED.
								if (connected && status == CacheItem.Status.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
								{
									if (!sameList || !isCurrent)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// The current row of this list is marked STREAMING or PLAYING while
							// playing and PAUSED while paused; a stopped service leaves its mark
							// unchanged.
							if (sameList && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming()) activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									else activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else	// no audioService
				{
					// Without a service only the saved and downloaded file checks run; queued and
					// playing marks are left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cItem = activity.audioCacheService.getItem(uri);
								if (cItem.saved)
								{
									boolean fileExists = onWifi &&
											(activity.audioCacheService != null &&
													cItem.fileName != null && cItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getPath(uri)).exists());

									if (!fileExists)
									{
										activity.audioCacheService.setSaved(uri, false);
										changed = true;
									}

								}
								else if (cItem.status == CacheItem.Status.DOWNLOADED)
								{
									boolean fileExists = onWifi &&
                                            (activity.audioCacheService != null &&
                                                    cItem.fileName != null && cItem.fileName.length() > 0 &&
                                                     new File(activity.audioCacheService.getPath(uri)).exists());

									if (fileExists)
									{
										activity.audioCacheService.setSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}

							}
						}
					}
				}
			}

			// The result says whether any record changed, so rows are redrawn only when needed.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object param)
		{
			// Runs on the main thread; a cancelled task or an unchanged pass redraws nothing.
			boolean changed = ((Boolean) param).booleanValue();
			if (!isCancelled())
			{
				if (changed && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

}
