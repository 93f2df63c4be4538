/*
 * Shows a track list in a RecyclerView under a play bar and drives playback by binding to
 * AudioService and sending it intents, while a bound AudioCacheService tracks downloads and
 * per-track progress. onStart binds both services and registers three local broadcast receivers;
 * onStop releases the player binding and the receivers, while the cache binding lasts until
 * onDestroy. The playlist is built straight from string-array resources, or, when it must be
 * expanded, comes from Audio456355_PlaylistManager, which loads, expands and saves it and answers
 * by broadcast. Shuffle and repeat modes live in shared preferences and are copied onto both the
 * activity's and the service's playlist.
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
import android.graphics.drawable.Drawable;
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
import android.support.v4.content.ContextCompat;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Activity for playing the audio playlist in a RecyclerView
 */
@SuppressWarnings("MagicConstant")
public class Audio456355 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.RowClickListener, AudioListAdapter.RowContextMenuListener
{
    /**
     * Starting value of the five feature switches below. No code in this class assigns them again,
     * so every context-menu action they guard is offered and handled.
     */
    private final static boolean defaultEnabled = true;
    /**
     * Shared by all instances of the activity; isParentReachable passes it this activity and the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * These fields and trackInfoScrollY hold what the track-info dialog shows. showTrackInfo fills
     * them, onSaveInstanceState writes them and onCreate reads them back, so an open dialog shows
     * the same text after recreation. In onPrepareDialog a null or empty field hides its whole
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is read in onSaveInstanceState only while
     * the dialog shows and reapplied after layout in onPrepareDialog. It returns to 0 for each
     * newly shown track.
     */
    int trackInfoScrollY;
    /**
     * -1 means not yet resolved. onCreate resolves it once through ThemeHelper, and both share
     * paths use the resolved name when the track yields no text.
     */
    int fallbackNameId = -1;
    /**
     * Foreground colour of the play bar's icons and texts. applyThemeColors replaces this starting
     * value when it receives a swatch colour or finds a toolbar theme.
     */
    private int iconColor = -536870913;
    /**
     * Colour of the shuffle and repeat icons in their idle state. applyThemeColors first copies
     * iconColor into it, then, when a toolbar theme exists, derives the theme's tint from
     * iconColor.
     */
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved across recreation, and several handlers compare it with the no_track string to tell
     * the placeholder from a real title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * -1 on both fields means no request is pending. Codes 1, 2 and 3 stand for ringtone,
     * notification sound and alarm sound, and every path that finishes or abandons a request sets
     * both back to -1.
     */
    private int pendingRequestCode = -1;            // request code for a delayed permission request
    private int pendingItemIndex = -1;              // item index for a delayed permission request
    /**
     * serviceBound turns true only in onServiceConnected. It turns false on disconnect or in
     * onStop, which also undoes a bind that is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity, the
     * main thread. The track-info code posts its dialog work through it.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private Toast toast = null;
    /**
     * When true, the next connection or playlist update starts track 0. Each consumer clears it,
     * so it starts playback at most once, and a pending autoPlayTrack takes precedence over it.
     */
    private boolean startFromFirst;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it to true for
     * expandable playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * Started anew on each cache-service connection. onStop cancels it and clears the field, so at
     * most one sync runs while the activity is visible.
     */
    private CacheSyncTask cacheTask;
    /**
     * Flipped on every blink tick. The view takes the state before the flip, so it alternates
     * between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int screenRotation = -1;
    /**
     * Each tick shows or hides the elapsed-time view, so the time of a paused track blinks.
     * stopBlinking halts the scheduler and leaves the view visible.
     */
    private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per run and reposts itself 1000 ms later only while the service
     * plays, which gives a one-second refresh loop. The loop ends by itself when playback stops,
     * when audioService is null, or when onStop has cleared seekBar. A position of -1 shows as
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService == null ) return;
            if ( seekBar != null )
            {
                int position = audioService.getPosition();
                if ( position != -1 )
                {
                    seekBar.setProgress( position );
                    setCurrentTime( TimeFormatter.format( position ) );
                }
                else
                {
                    seekBar.setProgress( position );
                    setCurrentTime( "0:00" );
                }

                if ( audioService.isPlaying() ) seekBar.postDelayed( this, 1000 );
            }
        }
    };
    /**
     * A non-null receiver field means that receiver is registered. onStart creates and registers
     * it only when the field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Track index from the "AutoPlayTrack" extra of the launching intent, -1 when absent. It is
     * consumed once, by onServiceConnected or by updatePlaylistView, whichever first sees both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It gates the
     * load, expand and save calls in onCreate, onRestart and onStop, and is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set first in onCreate. onStart and onStop use it without a null check and rely on the
     * lifecycle calling onCreate first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Null while the menu is not built or when the refresh item was removed. startRefreshAnimation
     * then records progressWhenReady instead of showing the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spinner was asked for before the refresh item existed. onCreateOptionsMenu
     * starts it once the item is found, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Takes the service from the binder, redraws the bar and restarts the blink for a paused
        // track of this list, then syncs playlists. An empty service receives this list. A service
        // holding the same list lends its instance to the activity and the adapter, so both sides
        // share one current index and player state. Only after that sync does a pending autoplay
        // index, or else the start-from-first flag, start a track.
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            if (( audioService != null ) && isPlayingCurrentPlaylist() && ( audioService.getState() == AudioService.PlayerState.Paused ))
            {
                if ( blinkTimer != null ) blinkTimer.start();
            }

            if (( playlist != null ) && ( audioService != null ))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (( servicePlaylist == null ) || ( servicePlaylist.size() == 0 ))
                {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoStart( false );
                }
                else if ( playlist.isSamePlaylist( servicePlaylist ))
                {
                    // From here on the activity and the service hold the same Playlist object, so
                    // index changes made by either side show in the other.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart( false );

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if ( adapter != null ) adapter.setPlaylist( servicePlaylist );
                }

                // Playback is chosen only after the service holds the right list, because
                // playTrackAt hands the current playlist to the service. Both flags are cleared so
                // the track starts once.
                if ( autoPlayTrack >= 0 )
                {
                    playTrackAt( autoPlayTrack );
                    autoPlayTrack = -1;
                    startFromFirst = false;
                }
                else if ( startFromFirst )
                {
                    playTrackAt( 0 );
                    startFromFirst = false;
                }
            }

            // The icons follow the stored modes rather than the service's, because getShuffleMode
            // and getRepeatMode read the preferences first.
            updateShuffleIcon( getShuffleMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            // Only the flag is cleared, so the next onStart binds again.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Loads the cache state before starting CacheSyncTask, because the task reads the
        // service's tracked entries from a background thread. The task's activity field is set
        // before execute so that doInBackground can reach this activity's fields.
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile( "audio_cache.dat" );
            audioCacheService.loadCache( "Audio456355_cache.dat" );
            ( cacheTask = new CacheSyncTask() ).activity = Audio456355.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            // Clears only the flag and the pending request; a new bind happens in the next
            // onStart.
            cacheBound = false;
            pendingRequest = null;
        }
    };
    private AudioCacheControl pendingRequest;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String [] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Rebinds and reregisters what onStop released: the player service unless it is bound or
     * binding, the cache service while it is unbound, and the three local receivers. Each receiver
     * is created only when its field is null, so repeated calls register nothing twice. The final
     * refreshPlayerUi shows the idle bar when the service is not yet connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Reread on every start, so a preference changed while the activity was stopped takes
        // effect.
        playbackType = PodcastPreferences.getPlaybackType( this );

        // serviceBinding stops a second bindService call while the first is still pending. onStop
        // clears it.
        if (( !serviceBound ) && ( !serviceBinding ))
        {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service when none is running. The connection callback
            // then fills audioService.
            Intent intent = new Intent( "com.VALLELIA.JennieSoloMp3.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.VALLELIA.JennieSoloMp3.extra.PLAYER_TYPE", 0 );
            bindService( intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE );
        }
        // The cache service stays bound across stop and start; it is bound again only while
        // cacheBound is false.
        if ( !cacheBound ) bindService( new Intent( this, AudioCacheService.class ), cacheConnection, android.content.Context.BIND_AUTO_CREATE );

        if ( audioServiceReceiver == null )
        {
            // The five player actions cover state, now-playing text, seek position, track change
            // and error. All of them go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter();
            filter.addAction( "com.VALLELIA.JennieSoloMp3.broadcast.STATE_CHANGED" );
            filter.addAction( "com.VALLELIA.JennieSoloMp3.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.VALLELIA.JennieSoloMp3.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.VALLELIA.JennieSoloMp3.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.VALLELIA.JennieSoloMp3.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction( "com.VALLELIA.JennieSoloMp3.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.VALLELIA.JennieSoloMp3.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
            {
                broadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }

        if ( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction( "com.VALLELIA.JennieSoloMp3.Audio456355.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.VALLELIA.JennieSoloMp3.Audio456355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.VALLELIA.JennieSoloMp3.Audio456355.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.VALLELIA.JennieSoloMp3.Audio456355.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.VALLELIA.JennieSoloMp3.Audio456355.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
            {
                broadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // The list position and current track are written before the activity leaves the
        // foreground, so updatePlaylistView can scroll back to them.
        super.onPause();
        savePlaybackPosition();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept for a configuration change; onPause sets the flag
        // back to false.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only for expandable playlists, it reads the manager's stored status. An EXPANDED status
     * starts a new expansion, and a SAVED status loads the saved file with a maximum age of
     * 86400000 ms, that is 24 hours. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if ( playlistExpandable )
        {
            AdLoader.resume();

            PlaylistStatus status = Audio456355_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onStop()
    {
        // Order: the playlist is handed to the manager first, then background work stops, then the
        // player binding and the receivers are released.
        super.onStop();

        // No save is started while the manager is already saving or expanding.
        if ( playlistExpandable && !Audio456355_PlaylistManager.isSavingOrExpanding( this ))
        {
            savePlaylist();
        }

        if ( cacheTask != null )
        {
            // Cancelling makes the task's loop stop at its next isCancelled check, and
            // onPostExecute then skips the list refresh.
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // The blink starts again when the service reconnects paused.
        stopBlinking();

        // A completed or a pending bind is undone, so onStart binds again next time.
        if ( serviceBound || serviceBinding )
        {
            // Undoing the binding lets onStart bind again on return.
            unbindService( serviceConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Both view fields are dropped, so setTrackTitle and refreshPlayerUi look them up again.
        // Without seekBar, progressRunnable and position broadcasts stop touching the bar.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 in either argument means no colour for that part. A status colour also paints the
     * music-controls row. The foreground colour goes to applyThemeColors, which treats -1 as a
     * request for the theme's icon colour.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onToolbarSwatchReady( int statusBackground, int toolbarForeground )
    {
        if ( statusBackground != -1 )
        {
            toolbarColor = statusBackground;
            LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls );
            if ( controls != null ) controls.setBackgroundColor( toolbarColor );
        }

        applyThemeColors( toolbarForeground );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads an ad into the same container that onCreate fills.
        AdLoader.loadInto( this, (LinearLayout)findViewById( R.id.contentAdLayout ));
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Each key written here is read back by onCreate. The pending info item is stored as a
     * parcelable, so onCreate can tell that a lookup was running. The scroll offset is read only
     * while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        if ( pendingInfoItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", pendingInfoItem );
        }

        outState.putString( "LastBad7Html", lastBadHtml );

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if (( showingTrackInfo ) && ( trackInfoView != null ))
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is still pending,
     * the same code and index go on to the storage-permission step; otherwise the pending request
     * is dropped. super runs for every code.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {
                if (( pendingRequestCode != -1 ) && ( pendingItemIndex != -1 ))
                {
                    requestRingtonePermission( pendingRequestCode, pendingItemIndex );
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds that requestRingtonePermission passes through as
     * permission request codes. A grant sets the stored track as that kind of sound; a denial or
     * an empty result does nothing. For example, code 2 granted with pendingItemIndex 5 makes
     * track 5 the notification sound. The pending pair is cleared after every code, including
     * those passed to super.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int [] grantResults )
    {
        switch ( requestCode )
        {
            case 1:
            {
                if ( grantResults.length > 0 && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ))
                {
                    setRingtone( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
                }

                break;
            }

            case 2:
            {
                if ( grantResults.length > 0 && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ))
                {
                    setRingtone( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
                }

                break;
            }

            case 3:
            {
                if ( grantResults.length > 0 && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ))
                {
                    setRingtone( pendingItemIndex, RingtoneManager.TYPE_ALARM );
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Cancels a running track-info lookup and drops the references to the item and the player
     * service. The cache binding made in onStart is released here, and only while it is bound.
     */
    @Override
    protected void onDestroy()
    {
        if ( infoTask != null )
        {
            infoTask.cancel( true );
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;
        if ( cacheBound ) unbindService( cacheConnection );

        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio456355_activity_title );
    }

    /**
     * Builds the views and restores saved state, then sets up the playlist in one of three ways.
     * While the manager is still loading, it only restores flags and shows the spinner when an
     * expansion runs. When the resources need expansion, it asks the manager to load the saved
     * copy. Otherwise it builds the playlist directly from the four string arrays and shows it at
     * once.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Audio456355_activity_title );

        // The stub is replaced by the music_controls layout; if inflation yields nothing, the stub
        // is hidden.
        ViewStub musicControls = (ViewStub)findViewById( R.id.music_controls );
        if ( musicControls != null )
        {
            musicControls.setLayoutResource( R.layout.music_controls );
            musicControls.setInflatedId( -1 );
            if ( musicControls.inflate() == null )
            {
                musicControls.setVisibility( View.GONE );
            }
        }

        if ( playButton == null ) playButton = (ImageButton)findViewById( R.id.play );
        if ( playButton != null ) playButton.setOnClickListener( this );

        if ( pauseButton == null ) pauseButton = (ImageButton)findViewById( R.id.pause );
        if ( pauseButton != null ) pauseButton.setOnClickListener( this );

        ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
        if ( prevButton != null ) prevButton.setOnClickListener( this );
        ImageButton nextButton = (ImageButton)findViewById( R.id.next );
        if ( nextButton != null ) nextButton.setOnClickListener( this );
        ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null ) shuffleButton.setOnClickListener( this );
        ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( repeatButton != null ) repeatButton.setOnClickListener( this );

        // The list view must exist: the lines below dereference it without a check.
        recyclerView = (RecyclerView)findViewById( R.id.recycler );

        // use a linear layout manager
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( fallbackNameId == -1 )
        {
            fallbackNameId = ThemeHelper.resolveNameId( this );
        }

        // Set when a restored state held a pending info item, meaning a track-info lookup was in
        // progress.
        boolean [] loadMetadata = new boolean [ 1 ];

        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            // A non-null item here means the progress dialog was up. Its lookup restarts when the
            // dialog is prepared again.
            pendingInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingInfoItem != null )
            {
                loadMetadata[ 0 ] = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString ( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString ( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            // The restored title is put back in the view; a null title leaves the view unchanged.
            if ( statusText != null ) setTrackTitle( statusText );

            progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        Intent startIntent = getIntent();
        if ( startIntent != null )
        {
            autoPlayTrack = startIntent.getIntExtra( "AutoPlayTrack", -1 );
            startIntent.getBooleanExtra( "fromNotification", false );
        }

        // Cleared on each creation, so only an explicit autoPlayTrack starts playback on arrival.
        startFromFirst = false;

        // While the manager is loading, the list arrives later through PlaylistManagerReceiver, so
        // nothing is built here.
        if ( !Audio456355_PlaylistManager.isLoading( this ))
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio456355_track_types, R.array.Audio456355_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // The maximum age is 0 when the info dialog was showing or a lookup was pending,
                // and 86400000 ms otherwise. For example, a restore with showingTrackInfo true
                // loads with maxAge 0.
                long maxAge = (( !showingTrackInfo && !loadMetadata[ 0 ] ) ? 86400000L : 0L );
                loadPlaylist( maxAge );
            }
            else
            {
                // A playlist that needs no expansion is built straight from the four arrays. Its
                // modes come from the preferences, and its id is the class name, the same id that
                // the download-and-play intent later carries.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.storageKey = "Audio456355/playlist_883350_781143_456355";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources( this, R.array.Audio456355_track_files, R.array.Audio456355_track_titles, R.array.Audio456355_track_descriptions, R.array.Audio456355_track_types );
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                resourceExpander.shuffleMode = getShuffleMode(); // restore shuffle mode from prefs
                resourceExpander.repeatMode = getRepeatMode(); // restore repeat mode from prefs
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();

                updatePlaylistView();
            }
        }
        else
        {
            // After recreation the flags come from saved state; only a fresh start works them out
            // again from the resources.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio456355_track_types, R.array.Audio456355_track_files );
                needRefreshAction = playlistExpandable;
            }

            if ( Audio456355_PlaylistManager.isExpanding( this ))
            {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdLoader.loadInto( this, (LinearLayout)findViewById( R.id.contentAdLayout ));

        Display display = (( WindowManager )getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null ) screenRotation = display.getRotation();

        // -1 asks for the theme's colours; onToolbarSwatchReady may override them later.
        applyThemeColors( -1 );
    }

    /**
     * Each play-bar button is handled by id. Play, pause and stop go to the service as intents,
     * while prev and next move inside the service's queue only when it plays this list. Shuffle
     * and repeat change the stored mode and show a toast.
     */
    @Override
    public void onClick( View view )
    {
        if ( view == null ) return;

        int id = view.getId();
        if ( id == R.id.play )
        {
            if ( audioService != null )
            {
                // The service receives this list before the play intent, so the track index refers
                // to this list. Without a playlist, index 0 is sent.
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;

                Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                playIntent.putExtra( "com.VALLELIA.JennieSoloMp3.extra.TRACK_INDEX", (( playlist != null ) ? playlist.getCurrentIndex() : 0 ));
                playIntent.putExtra( "com.VALLELIA.JennieSoloMp3.extra.PLAYER_TYPE", 0 );
                startService( playIntent );

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
            {
                Intent stopIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                startService( stopIntent );
            }
        }
        else if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( stopIntent );
            }
        }
        else if ( id == R.id.prev )
        {
            // When the service plays another list or none, prev and next only move this list's
            // cursor and redraw the rows, so the highlighted track changes without playback.
            // Without a playlist they show a toast.
            if ( isPlayingCurrentPlaylist() )
            {
                Intent previousIntent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
                startService( previousIntent );
            }
            else if ( playlist != null )
            {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.next )
        {
            if ( isPlayingCurrentPlaylist() )
            {
                Intent nextIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                startService( nextIntent );
            }
            else if ( playlist != null )
            {
                playlist.advance( Playlist.Advance.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.indicator_shuffle )
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE.
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ));
            else
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ));
        }
        else if ( id == R.id.indicator_repeat )
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each step
            // shows its own toast.
            switch ( getRepeatMode() )
            {
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ));
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ));
                    break;
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ));
                    break;
            }
        }
    }

    @Override
    public void onPlaylistItemClick( int index )
    {
        // Negative indices are ignored.
        if ( index < 0 ) return;

        playTrackAt( index );
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void populateContextMenuItem( ContextMenu menu, int index )
    {
        populateContextMenu( menu, index );
    }

    /**
     * populateContextMenu stores the action in the group id and the track index in the item id,
     * and this method reads both back. An item id of -1 goes to super. Cases that only break end
     * at the final return true, so the menu treats them as handled.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        if ( item.getItemId() == -1 )
        {
            return super.onContextItemSelected( item );
        }

        int itemIndex = item.getItemId();
        switch ( item.getGroupId() )
        {
            case 1:
            {
                // Ringtone, notification and alarm follow one path: write-settings permission
                // first, then storage permission, then setRingtone with the kind encoded by the
                // same code 1, 2 or 3.
                if ( ringtoneEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        requestRingtonePermission( 1, itemIndex );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 1, itemIndex );
                    }
                }

                break;
            }

            case 2:
            {
                if ( notificationEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        requestRingtonePermission( 2, itemIndex );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 2, itemIndex );
                    }
                }

                break;
            }

            case 3:
            {
                if ( alarmEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        requestRingtonePermission( 3, itemIndex );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 3, itemIndex );
                    }
                }

                break;
            }

            case 4:
            {
                if ( shareEnabled )
                {
                    // Builds a plain-text send intent from the chosen track. Without a playlist or
                    // item, a toast replaces it and nothing is sent.
                    Intent intent = null;
                    String messageText = "";
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( itemIndex );
                        if ( audioItem != null )
                        {
                            messageText = buildShareText( audioItem );
                            if ( messageText.length() == 0 ) messageText = getString( R.string.listening_to, ThemeHelper.resolveName( this, fallbackNameId ));

                            intent = new Intent( android.content.Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( android.content.Intent.EXTRA_TEXT, messageText );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if ( intent != null )
                    {
                        startActivity( intent );
                        return true;
                    }
                }

                break;
            }

            case 11:
            {
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( itemIndex );
                    // Download-and-play applies only to cacheable items that are not live streams;
                    // other items fall to the final return true.
                    if (( audioItem != null ) && audioItem.isCacheable() && !audioItem.source.isLiveStream() )
                    {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // That keeps the play and load intents from matching each other, or
                        // earlier ones, which PendingIntent.getService would otherwise reuse.
                        int autoplayRequestCode = RequestCodes.next();

                        Playlist storedPlaylist = playlist;
                        String audioTitle = audioItem.title;

                        Intent playIntent = new Intent( "com.VALLELIA.JennieSoloMp3.audio.action.PLAY", null, this, AudioService.class );
                        playIntent.putExtra( "com.VALLELIA.JennieSoloMp3.extra.TRACK_INDEX", itemIndex );
                        playIntent.putExtra( "com.VALLELIA.JennieSoloMp3.extra.PLAYER_TYPE", 0 );

                        if ( storedPlaylist != null )
                        {
                            playIntent.putExtra( "com.VALLELIA.JennieSoloMp3.extra.PLAYLIST_ID", storedPlaylist.playlistId );
                        }

                        playIntent.putExtra( "com.VALLELIA.JennieSoloMp3.extra.PLAYLIST_MANAGER_PREFIX", Audio456355_PlaylistManager.getActionPrefix() );

                        if (( audioTitle != null ) && !audioTitle.isEmpty() )
                        {
                            playIntent.putExtra( "com.VALLELIA.JennieSoloMp3.extra.TITLE", audioTitle );
                        }

                        // The play intent carries a pending intent that asks the manager to load
                        // Audio456355_playlist.json, together with this list's id, the manager's
                        // action prefix and the track title when it has one.
                        Intent playlistLoadIntent = Audio456355_PlaylistManager.createLoadIntent( this, "Audio456355_playlist.json" );
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService( this, RequestCodes.next(), playlistLoadIntent, 0 );

                        playIntent.putExtra( "com.VALLELIA.JennieSoloMp3.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent );

                        PendingIntent autoplayPendingIntent = PendingIntent.getService( this, autoplayRequestCode, playIntent, 0 );
                        if ( autoplayPendingIntent != null )
                        {
                            // A bound cache service starts the download itself. Otherwise a
                            // DOWNLOAD intent asks the service to start, with AUTOPLAY true and
                            // the pending play intent attached.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.startDownload( audioItem.uri, false, true, autoplayPendingIntent );
                            }
                            else
                            {
                                Intent downloadIntent = new Intent( "com.VALLELIA.JennieSoloMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra( "com.VALLELIA.JennieSoloMp3.extra.FROM_URI", audioItem.uri );
                                downloadIntent.putExtra( "com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY", true );
                                downloadIntent.putExtra( "com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY_INTENT", autoplayPendingIntent );
                                startService( downloadIntent );
                            }
                        }
                        else
                        {
                            // Without a pending intent nothing is downloaded; the toast reports it
                            // and the method returns.
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }

            case 13:
            {
                // Cancelling needs the bound service; with none, the case ends without action.
                if (( playlist != null ) && ( audioCacheService != null ))
                {
                    AudioItem audioItem = playlist.getItem( itemIndex );
                    if ( audioItem != null )
                    {
                        audioCacheService.cancelDownload( audioItem.uri );
                        return true;
                    }
                }

                break;
            }

            case 12:
            {
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( itemIndex );
                    // Plain download follows the same eligibility rule as download-and-play, but
                    // AUTOPLAY is false and no play intent is attached.
                    if (( audioItem != null ) && audioItem.isCacheable() && !audioItem.source.isLiveStream() )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.download( audioItem.uri );
                            return true;
                        }
                        else
                        {
                            Intent downloadIntent = new Intent( "com.VALLELIA.JennieSoloMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.VALLELIA.JennieSoloMp3.extra.FROM_URI", audioItem.uri );
                            downloadIntent.putExtra( "com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY", false );
                            startService( downloadIntent );
                            return true;
                        }
                    }
                }

                break;
            }

            case 19:
            {
                // Deleting the cached copy goes to the bound service, or else to a DELETE intent.
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( itemIndex );
                    if ( audioItem != null )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.deleteCached( audioItem.uri );
                            return true;
                        }
                        else
                        {
                            Intent deleteIntent = new Intent( "com.VALLELIA.JennieSoloMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            deleteIntent.putExtra( "com.VALLELIA.JennieSoloMp3.extra.FROM_URI", audioItem.uri );
                            startService( deleteIntent );
                            return true;
                        }
                    }
                }

                break;
            }

            case 6:
            {
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( itemIndex );
                    if ( audioItem != null )
                    {
                        boolean isLiveStream = audioItem.source.isLiveStream();

                        // pendingInfoItem must be set before showDialog, because onPrepareDialog
                        // for the progress dialog starts the lookup from it.
                        pendingInfoItem = audioItem;
                        showDialog( TRACK_INFO_PROGRESS_DIALOG );
                    }
                }

                return true;
            }

            // Both ids play the chosen track, the same as a row tap.
            case 14:
            case 15:
            {
                playTrackAt( itemIndex );
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:
            {
                if (( audioService != null ) && ( playlist != null ))
                {
                    // Pause and stop act only when the service plays this list and the index is
                    // its current track. In every other case they fall through to the base class.
                    boolean playerIsRight = isPlayingCurrentPlaylist();
                    boolean trackIsRight = playlist.isCurrentIndex( itemIndex );
                    if (( playerIsRight ) && ( trackIsRight ))
                    {
                        // The service keeps its list but is told not to autostart before the pause
                        // intent goes out.
                        audioService.startIndex = 0;
                        audioService.setAutoStart( false );

                        Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService( pauseIntent );
                        return true;
                    }
                }

                break;
            }

            // Stop follows the same rule as pause: only for the current track of the list the
            // service plays, otherwise super handles it.
            case 17:
            {
                if (( audioService != null ) && ( playlist != null ))
                {
                    boolean playerIsRight = isPlayingCurrentPlaylist();
                    boolean trackIsRight = playlist.isCurrentIndex( itemIndex );
                    if (( playerIsRight ) && ( trackIsRight ))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart( false );

                        Intent pauseIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService( pauseIntent );
                        return true;
                    }
                }

                break;
            }

            // Rewind of the current track of the playing list seeks to 0 and resets its cache
            // progress. For any other track only the cache progress is reset, and only when the
            // cache service is bound. The rows redraw after either change, and the case always
            // reports handled.
            case 18:
            {
                if (( audioService != null ) && ( playlist != null ))
                {
                    boolean playerIsRight = isPlayingCurrentPlaylist();
                    boolean trackIsRight = playlist.isCurrentIndex( itemIndex );
                    boolean needUiUpdate = false;

                    if (( playerIsRight ) && ( trackIsRight ))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart( false );
                        audioService.seekTo( 0 );

                        if ( audioCacheService != null )
                        {
                            audioCacheService.setProgress( playlist.getTrackUri( itemIndex ), 0 );
                        }

                        needUiUpdate = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setProgress( playlist.getTrackUri( itemIndex ), 0 );
                        needUiUpdate = true;
                    }

                    if ( needUiUpdate )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) adapter.notifyDataSetChanged();
                    }
                }

                return true;
            }

            default:
            {
                return super.onContextItemSelected( item );
            }
        }

        return true;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return ( "Audio".toLowerCase() + "_event" );
    }

    /**
     * True only when the service exists, this activity has a playlist, and the service's playlist
     * counts as the same playlist. Most UI updates check this first.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (( audioService != null ) && ( playlist != null ) && playlist.isSamePlaylist( audioService.getPlaylist() ));
    }

    /**
     * One named preferences file holds the shuffle and repeat modes. The list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences( "com.VALLELIA.JennieSoloMp3.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * The stored name wins and defaults to SEQUENTIAL when the key is absent. The playlist,
     * service and SEQUENTIAL fallbacks run only when the preferences object is null, since valueOf
     * returns a constant or throws.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            String name = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
            // The stored string must name a ShuffleMode constant; setShuffleMode writes
            // mode.name(), which keeps this true.
            shuffleMode = Playlist.ShuffleMode.valueOf( name );
        }

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: stored name first, defaulting to OFF, then the playlist, the
     * service and OFF only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            String name = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            repeatMode = Playlist.RepeatMode.valueOf( name );
        }

        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The first call creates the adapter and later calls swap its playlist. The list then scrolls
     * to the row that savePlaybackPosition stored. A pending autoplay or start-from-first plays
     * only when the service is active, or paused on another list. For example, with the service
     * paused on this same list, autoPlayTrack is cleared without playing.
     */
    private void updatePlaylistView()
    {
        if ( recyclerView == null ) return;
        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio456355 ));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if ( adapter != null ) adapter.setPlaylist( playlist );
        }

        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            int position = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( position );
            }
        }

        if (( playlist != null ) && ( audioService != null ))
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean playerIsRight = playlist.isSamePlaylist( audioService.getPlaylist() );
                if (( audioService.isActive() || ( audioService.isPaused() && !playerIsRight )))
                {
                    playTrackAt( autoPlayTrack );
                }

                autoPlayTrack = -1;
                startFromFirst = false;
            }
            else if ( startFromFirst )
            {
                startFromFirst = false;
                boolean playerIsRight = playlist.isSamePlaylist( audioService.getPlaylist() );
                if (( audioService.isActive() || ( audioService.isPaused() && !playerIsRight )))
                {
                    playTrackAt( 0 );
                }
            }
        }
    }

    /**
     * SEQUENTIAL and any unknown mode show the shuffle icon in the idle tint; SHUFFLE keeps the
     * current drawable and paints it in the icon colour.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode mode )
    {
        ImageButton shuffle = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( shuffle != null )
        {
            switch ( mode )
            {
                case SEQUENTIAL:
                {
                    Drawable shuffleIcon = getResources().getDrawable( R.drawable.ic_shuffle_black_24dp );
                    shuffle.setImageDrawable( shuffleIcon );

                    shuffle.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                case SHUFFLE:
                {
                    shuffle.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                default:
                {
                    Drawable shuffleIcon = getResources().getDrawable( R.drawable.ic_shuffle_black_24dp );
                    shuffle.setImageDrawable( shuffleIcon );

                    shuffle.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the repeat icon in the idle tint, ONE_TRACK shows the repeat-one icon in the icon
     * colour, and ALL_TRACKS shows the repeat icon in the icon colour.
     */
    private void updateRepeatIcon( Playlist.RepeatMode mode )
    {
        ImageView repeat = (ImageView)findViewById( R.id.indicator_repeat );
        if ( repeat != null )
        {

            switch ( mode )
            {
                case OFF:
                {
                    repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));

                    repeat.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                case ONE_TRACK:
                {
                    repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ));

                    repeat.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                case ALL_TRACKS:
                {
                    repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));

                    repeat.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ));
                    repeat.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                default:
                {
                    Drawable repeatIcon = getResources().getDrawable( R.drawable.ic_repeat_black_24dp );
                    repeat.setImageDrawable( repeatIcon );
                    repeat.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
            }
        }
    }

    /**
     * The new mode is applied to this list, which is reshuffled, and to the service's list. The
     * service's list is reshuffled only when its order differs from this list's. When both share
     * one instance, as after onServiceConnected, the first shuffle already changed it, so it is
     * not shuffled twice. commit writes the preference before returning.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String toastMessage )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if ( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                if (( playlist == null ) || !servicePlaylist.hasSameOrder( playlist ))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon( mode );

        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        if (( toastMessage != null ) && ( toastMessage.length() > 0 ))
        {
            showToast( toastMessage );
        }
    }

    /**
     * The service is told through its setter, this list through its field, and the choice is
     * written with commit so the next getRepeatMode reads it.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( mode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon( mode );

        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if (( toastMessage != null ) && ( toastMessage.length() > 0 ))
        {
            showToast( toastMessage );
        }
    }

    /**
     * The index is set on the playlist first, even when nothing is sent afterwards, so a later
     * play button press starts from it. A track is sent only when the adapter has an item at that
     * index and the service is connected. With no binding yet, the same play intent is used to
     * bind; otherwise the bar is redrawn.
     */
    private void playTrackAt( int index )
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex( index );
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if ( adapter != null )
        {
            item = (AudioItem)adapter.getItem( index );
        }

        if (( item != null ) && ( audioService != null ))
        {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoStart( false );

            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.VALLELIA.JennieSoloMp3.extra.TRACK_INDEX", index );
            startService( intent );

            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if ( !serviceBound )
            {
                serviceBinding = true;
                bindService( intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE );
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Example: with rows 7 to 12 fully visible, listIndex becomes 7; with no fully visible row it
     * becomes 0. The player state and current index are stored too when a playlist exists.
     */
    private void savePlaybackPosition()
    {
        if ( layoutManager == null ) return;

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if ( position == RecyclerView.NO_POSITION ) position = 0;

        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putInt( "listIndex", position );

                if ( playlist != null )
                {
                    editor.putString( "playerState", playlist.playerState.name() );
                    editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                }

                editor.commit();
            }
        }
    }

    /**
     * Below API 23 there is no per-app write-settings check, so writing counts as allowed.
     */
    private boolean canWriteSettings()
    {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) return true;

        return Settings.System.canWrite( this );
    }

    /**
     * The share item is forced into the action bar or removed by shareMenuEnabled. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareMenuEnabled )
        {
            MenuItem shareMenuItem = menu.findItem( R.id.share );
            if ( shareMenuItem != null )
            {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction )
        {
            refreshItem = menu.findItem( R.id.refresh );

            if ( progressWhenReady )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Checks the submenu entries that match the stored modes; OFF and any unknown repeat mode
     * check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffleMenu = menu.findItem( R.id.shuffle_mode );
        if ( shuffleMenu != null )
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if ( subMenu != null )
            {
                MenuItem menuItem = subMenu.findItem(( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( menuItem != null )
                {
                    menuItem.setChecked( true );
                }
            }
        }

        MenuItem repeatMenu = menu.findItem( R.id.repeat_mode );
        if ( repeatMenu != null )
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem menuItem = null;
                switch ( repeatMode )
                {
                    case ALL_TRACKS:    menuItem = subMenu.findItem( R.id.repeat_mode_all ); break;
                    case ONE_TRACK:     menuItem = subMenu.findItem( R.id.repeat_mode_single ); break;
                    case OFF:           // fall through
                    default:            menuItem = subMenu.findItem( R.id.repeat_mode_off ); break;
                }

                if ( menuItem != null )
                {
                    menuItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * handled false passes the item on to super. The shuffle entries always do so after applying
     * the mode, and the repeat entries do so when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = true;

        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
            {
                // Always shows the no_current_track toast.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;
            }

            case R.id.stop:
            {
                if ( audioService != null )
                {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }

                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.refresh:
            {
                // Refresh stores the list position, then starts a new expansion with the spinner.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Prefers the service's title, unless it is the no_track placeholder, followed by the
            // item's uri for a remote item. Without a service track it uses the playlist's current
            // item through buildShareText. When the text is still empty, the listening_to string
            // with the fallback name is shared.
            case R.id.share:
            {
                String messageText = "";
                if (( audioService != null ) && audioService.hasTrack() )
                {
                    String audioTitle = audioService.getTitle();
                    if (( audioTitle != null ) && ( audioTitle.length() > 0 ) && !audioTitle.equals( getString( R.string.no_track )))
                    {
                        messageText = getString( R.string.listening_to, audioTitle );
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (( nowPlaying != null ) && nowPlaying.isRemote() )
                    {
                        if ( messageText.length() > 0 ) messageText += " ";
                        messageText += nowPlaying.uri;
                    }
                }
                else if (( playlist != null ) && ( playlist.getCurrentIndex() != -1 ))
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    messageText = buildShareText( audioItem );
                }

                if ( messageText.length() == 0 ) messageText = getString( R.string.listening_to, ThemeHelper.resolveName( this, fallbackNameId ));

                Intent intent = new Intent( android.content.Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( android.content.Intent.EXTRA_TEXT, messageText );
                startActivity( intent );

                break;
            }

            default:
            {
                handled = false;
            }
        }

        if ( !handled )
        {
            return super.onOptionsItemSelected( item );
        }
        else
        {
            return true;
        }
    }

    /**
     * statusText is stored even when no title view exists, so saved state and the placeholder
     * checks see the latest text.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;

        if ( trackTitleView == null ) trackTitleView = (TextView)findViewById( R.id.track_title );
        if ( trackTitleView != null ) trackTitleView.setText( title );
    }

    /**
     * Empty and null messages are ignored. A single Toast is reused, so each new message replaces
     * the text of the previous one.
     */
    private void showToast( String message )
    {
        if (( message == null ) || ( message.length() <= 0 )) return;

        if ( toast == null ) toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
        if ( toast != null )
        {
            toast.setText( message );
            toast.show();
        }
    }

    /**
     * Stores the pending code and index, then asks for confirmation. OK opens the system
     * write-settings screen for this package, whose result comes back to onActivityResult as code
     * 50. Cancel, any other button or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission( final int requestCode, final int index )
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch ( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:com.VALLELIA.JennieSoloMp3" ));
                        startActivityForResult( intent, 50 );
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        // fall through
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        } );
    }

    /**
     * Records the pending pair, then checks the storage permission. When it is missing, a
     * rationale dialog or a direct request follows, and the answer arrives in
     * onRequestPermissionsResult with the same code. When it is granted, the sound is set at once
     * and the pair is cleared.
     */
    private void requestRingtonePermission( final int requestCode, final int index )
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ))
            {
                showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingRequestCode is read at click time, so it must still hold
                                // the code stored above.
                                ActivityCompat.requestPermissions( Audio456355.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode );
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // fall through
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                } );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
        }
        else
        {
            // Codes outside 1 to 3 set nothing, but still clear the pending pair.
            switch ( requestCode )
            {
                case 1:
                    setRingtone( index, RingtoneManager.TYPE_RINGTONE );
                    break;

                case 2:
                    setRingtone( index, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case 3:
                    setRingtone( index, RingtoneManager.TYPE_ALARM );
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex= -1;
        }
    }

    /**
     * The info dialog wraps trackInfoView, which the class keeps for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both clear showingTrackInfo. The progress dialog's cancel
     * aborts the running lookup and removes the dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch ( id )
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from( this );
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

                return new android.support.v7.app.AlertDialog.Builder( this ).
                    setTitle( R.string.track_info_dialog_title ).
                    setView( trackInfoView ).
                    setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            showingTrackInfo = false;
                        }
                    } ).
                    setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            showingTrackInfo = false;
                        }
                    } ).
                    create();
            }

            case TRACK_INFO_PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ));
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        if ( infoTask != null )
                        {
                            infoTask.cancel( true );
                            infoTask = null;
                            pendingInfoItem = null;

                            removeDialog( TRACK_INFO_PROGRESS_DIALOG );
                        }
                    }
                });

                return progressDialog;
            }

            default:
            {
                return super.onCreateDialog( id );
            }
        }
    }

    // Checks that the cached file of a cache entry exists on storage
    private boolean cachedFileExists( String uri )
    {
        // An entry without a uri, or while the cache service is unbound, counts as not found.
        return ( audioCacheService != null ) && ( uri != null ) && ( uri.length() > 0 ) && new File( audioCacheService.getPath( uri )).exists();
    }

    /**
     * Brings the cache service's entries in line with the files on storage and with the player's
     * state, then redraws the rows if anything changed. The activity field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio456355 activity;

        @Override
        protected Object doInBackground( Object... args )
        {
            boolean modified = false;

            if (( activity.playlist != null ) && ( activity.audioCacheService != null ))
            {
                boolean wifi = ConnectivityUtils.isWifiConnected();
                boolean online = ConnectivityUtils.isAvailable();

                if ( activity.audioService != null )
                {
                    boolean serviceIsRight = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item.
                    AudioItem currentItem = serviceIsRight ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for ( int index = 0; index < count; ++index )
                    {
                        // Checked on every row so that a cancel from onStop ends the loop early.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem( index );
                        if ( item == null ) continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs( currentItem );

                        if ( activity.audioCacheService.isTracked( uri ))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                            // A saved entry whose file check fails is marked unsaved. A DOWNLOADED
                            // entry becomes saved when the check passes and NONE when it fails,
                            // and either outcome counts as a change.
                            if ( cacheItem.saved )
                            {
                                // Verify that the actual file exists. If it doesn't flag it as not saved.
                                boolean found = wifi && activity.cachedFileExists( uri );
                                if ( !found )
                                {
                                    activity.audioCacheService.setSaved( uri, false );
                                    modified = true;
                                }
                            }
                            else if ( cacheItem.status == CacheItem.Status.DOWNLOADED )
                            {
                                boolean found = wifi && activity.cachedFileExists( uri );
                                if ( found )
                                {
                                    activity.audioCacheService.setSaved( uri, true );
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus( uri, CacheItem.Status.NONE );
                                }

                                modified = true;
                            }

                            CacheItem.Status status = cacheItem.status;
                            // The status is read from the entry taken before the changes above.
                            // Queued, cacheable, non-live tracks start downloading only while a
                            // connection is available.
                            if (( online ) && ( status == CacheItem.Status.QUEUED ))
                            {
                                // download queued tracks
                                if (item.isCacheable() && !item.source.isLiveStream() )
                                {
                                    activity.audioCacheService.download( item.uri );
                                }
                            }
                            else if (( status == CacheItem.Status.PLAYING ) || ( status == CacheItem.Status.STREAMING ))
                            {
                                // An entry left PLAYING or STREAMING becomes STOPPED once it is no
                                // longer the current track of the list the service plays.
                                if ( !serviceIsRight || !isCurrent )
                                {
                                    // Not the current track any more: mark it stopped
                                    activity.audioCacheService.setStatus( uri, CacheItem.Status.STOPPED );
                                    modified = true;
                                }
                            }
                        }

                        // Set current item to PLAYING/STREAMING or PAUSED
                        if ( serviceIsRight && isCurrent )
                        {
                            // The current row of the playing list gets STREAMING or PLAYING while
                            // playing, and PAUSED while paused.
                            if ( activity.audioService.isPlaying() )
                            {
                                activity.audioCacheService.setStatus( uri, activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING );
                                modified = true;
                            }
                            else if ( activity.audioService.isPaused() )
                            {
                                activity.audioCacheService.setStatus( uri, CacheItem.Status.PAUSED );
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the saved and downloaded flags are checked.
                    int count = activity.playlist.size();
                    for ( int index = 0; index < count; ++index )
                    {
                        if ( isCancelled() ) break;

                        AudioItem item = activity.playlist.getItem( index );
                        if ( item != null )
                        {
                            String uri = item.uri;
                            if ( activity.audioCacheService.isTracked( uri ))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                                if ( cacheItem.saved )
                                {
                                    // Verify that the actual file exists. If it doesn't flag it as not saved.
                                    boolean found = wifi && activity.cachedFileExists( uri );
                                    if ( !found )
                                    {
                                        activity.audioCacheService.setSaved( uri, false );
                                        modified = true;
                                    }
                                }
                                else if ( cacheItem.status == CacheItem.Status.DOWNLOADED )
                                {
                                    boolean found = wifi && activity.cachedFileExists( uri );
                                    if ( found )
                                    {
                                        activity.audioCacheService.setSaved( uri, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus( uri, CacheItem.Status.NONE );
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // The result reaches onPostExecute, which redraws the rows only when it is true and
            // the task was not cancelled.
            return new Boolean( modified );
        }

        @Override
        protected void onPostExecute( Object result )
        {
            boolean modified = ((Boolean)result).booleanValue();
            if (( !isCancelled() ) && ( modified ))
            {
                if ( activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Updates the play bar from player broadcasts, and only while the service plays this
     * activity's list. Every state change also redraws the rows so their status marks follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Only update UI if current playlist is still current playlist
            if ( !isPlayingCurrentPlaylist() ) return;

            if ( "com.VALLELIA.JennieSoloMp3.broadcast.STATE_CHANGED".equals( action ))
            {
                String stateName = intent.getStringExtra( "com.VALLELIA.JennieSoloMp3.extra.STATE" );
                intent.getIntExtra( "com.VALLELIA.JennieSoloMp3.extra.PLAYER_TYPE", 0 );

                // The STATE extra must name a PlayerState constant, since valueOf accepts no other
                // string.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf( stateName );
                switch ( state )
                {
                    case Stopped:
                    {
                        // Stopped resets the bar to 0:00, shows the play button, stops the blink
                        // and blanks a real title while keeping the placeholder.
                        if ( seekBar == null ) seekBar = (SeekBar)findViewById( R.id.seekbar );
                        if ( seekBar != null ) seekBar.setProgress( 0 );

                        setCurrentTime( "0:00" );
                        updatePlayPauseButtons( false );
                        stopBlinking();

                        if (( statusText != null ) && !statusText.equals( getString( R.string.no_track ))) setTrackTitle( "" );

                        break;
                    }

                    case Preparing:
                    {
                        // Preparing shows the service's title and the pause button and resets the
                        // time, so the bar does not keep the previous track's progress.
                        if ( audioService != null ) setTrackTitle( audioService.getTitle() );

                        updatePlayPauseButtons( true );
                        stopBlinking();

                        if ( seekBar != null ) seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );

                        break;
                    }

                    case Playing:
                    {
                        // Playing redraws the whole bar, which also restarts the one-second
                        // progress loop.
                        refreshPlayerUi();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        // Paused shows the play button and starts the blink of the elapsed time.
                        updatePlayPauseButtons( false );
                        if ( blinkTimer != null ) blinkTimer.start();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
            else if ( "com.VALLELIA.JennieSoloMp3.broadcast.POSITION_CHANGED".equals( action ))
            {
                // Position updates apply only while a seek bar is known; onStop clears it and
                // refreshPlayerUi sets it again.
                if ( seekBar != null )
                {
                    int position = intent.getIntExtra( "com.VALLELIA.JennieSoloMp3.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTime( TimeFormatter.format( position ));
                }
            }
            else if ( "com.VALLELIA.JennieSoloMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
            {
                // An empty text shows the no_track placeholder. A non-empty text is blanked
                // instead when the service is stopped and a real title is shown.
                String text = intent.getStringExtra( "com.VALLELIA.JennieSoloMp3.extra.NOW_PLAYING_TEXT" );
                if (( text == null ) || ( text.length() == 0 ))
                {
                    text = getString( R.string.no_track );
                }
                else
                {
                    if (( audioService != null ) && ( audioService.getState() == AudioService.PlayerState.Stopped ) && ( statusText != null ) && !statusText.equals( getString( R.string.no_track )))
                    {
                        text = "";
                    }
                }

                setTrackTitle( text );
            }
            else if ( "com.VALLELIA.JennieSoloMp3.broadcast.TRACK_CHANGED".equals( action ))
            {
            }
            else if ( "com.VALLELIA.JennieSoloMp3.broadcast.ERROR".equals( action ))
            {
                // An error message replaces the title; a broadcast without one changes nothing.
                String message = intent.getStringExtra( "com.VALLELIA.JennieSoloMp3.extra.ERROR_MESSAGE" );
                if ( message != null )
                {
                    setTrackTitle( message );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.VALLELIA.JennieSoloMp3.SetRingtoneService.RINGTONE_SET".equals( action ))
            {
                // nothing to do here
            }
            else if ( "com.VALLELIA.JennieSoloMp3.SetRingtoneService.ERROR".equals( action ))
            {
                // nothing to do here
            }
        }
    }

    /**
     * Reacts to the manager's results. A loaded or expanded playlist replaces this one, takes the
     * stored modes and is handed to the service. A not-loaded result starts an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.VALLELIA.JennieSoloMp3.Audio456355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ))
            {
                // Worked out before the playlist is replaced, so it compares the service with the
                // previous list; a service without a playlist also counts.
                boolean playerIsRight = (( audioService != null ) && (( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSamePlaylist( playlist )));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio456355_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    // The loaded copy takes the shuffle and repeat modes from the preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    reconcileServicePlaylist( playlist );

                    updatePlaylistView();

                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // A loaded playlist is written back through the manager at once.
                    savePlaylist();

                    if ( playerIsRight )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    if (( audioService != null ) && isPlayingCurrentPlaylist() && ( audioService.getState() == AudioService.PlayerState.Paused ))
                    {
                        if ( blinkTimer != null ) blinkTimer.start();
                    }
                }
            }
            else if ( "com.VALLELIA.JennieSoloMp3.Audio456355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ))
            {
                // With no saved copy to load, the list is built anew by expanding the resources.
                expandPlaylist();
            }
            else if ( "com.VALLELIA.JennieSoloMp3.Audio456355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ))
            {
                // Same steps as PLAYLIST_LOADED, without the save or the bar refresh, and the
                // spinner stops afterwards whether or not a playlist came back.
                boolean playerIsRight = (( audioService != null ) && (( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSamePlaylist( playlist )));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio456355_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    reconcileServicePlaylist( playlist );

                    updatePlaylistView();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    if ( playerIsRight )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ( "com.VALLELIA.JennieSoloMp3.Audio456355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ))
            {
            }
            else if ( "com.VALLELIA.JennieSoloMp3.Audio456355.PlaylistManager.broadcast.ERROR".equals( action ))
            {
                // The status must name a PlaylistStatus constant. Only ERROR_EXPANDING changes the
                // UI, by stopping the spinner.
                String statusName = intent.getStringExtra( "com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.STATUS" );
                if ( statusName != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch ( status )
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, carrying over the current track and player state
    private void reconcileServicePlaylist( Playlist loadedPlaylist )
    {
        // Without a service or a loaded list nothing happens. A service list that is not identical
        // but also not the same playlist is left alone, and the method returns before setPlaylist.
        // Otherwise the service's current track is found in the loaded list: first by the
        // service's index when its item matches the now-playing item, then by item, then by uri.
        // Example: the service's index 4 no longer holds the now-playing item, which sits at index
        // 2 of the loaded list, so 2 becomes current.
        if (( audioService == null ) || ( loadedPlaylist == null )) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if ( servicePlaylist != null )
        {
            Playlist.checkConsistency();

            if ( !servicePlaylist.isIdenticalTo( playlist ) )
            {
                if ( !servicePlaylist.isSamePlaylist( loadedPlaylist )) return;

                int currentIndex = servicePlaylist.getCurrentIndex();
                if (( currentIndex == -1 ) || !AudioItem.isSameTrack( servicePlaylist.getItem( currentIndex ), audioService.getCurrentItem() ))
                {
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if ( nowPlayingItem != null )
                    {
                        // Look the track up by item first, then by uri
                        currentIndex = loadedPlaylist.indexOfItem( nowPlayingItem );
                        if ( currentIndex == -1 )
                        {
                            currentIndex = loadedPlaylist.indexOfUri( nowPlayingItem.uri );
                        }
                    }
                    else
                    {
                        currentIndex = -1;
                    }
                }

                // An index of -1 or out of range leaves the loaded list's current index unchanged.
                if ( loadedPlaylist.isValidIndex( currentIndex ))
                {
                    loadedPlaylist.setCurrentIndex( currentIndex );
                }
            }

            // The player state is copied only when the service already had a playlist.
            loadedPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist( loadedPlaylist );
        audioService.startIndex = 0;
    }

    /**
     * Asks the manager to load Audio456355_playlist.json no older than the given age; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist( long maxAgeMillis )
    {
        Intent loadIntent = new Intent( "com.VALLELIA.JennieSoloMp3.Audio456355.PlaylistManager.action.LOAD", null, this, Audio456355_PlaylistManager.class );
        loadIntent.putExtra( "com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", "Audio456355_playlist.json" );
        loadIntent.putExtra( "com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( loadIntent );
    }

    /**
     * First registers a freshly built empty playlist with the manager, carrying the stored modes
     * and this class's id. Then it passes the resource ids of the four arrays with the save flag
     * and starts the spinner, which PLAYLIST_EXPANDED or ERROR_EXPANDING stops.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent( "com.VALLELIA.JennieSoloMp3.Audio456355.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio456355_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.storageKey = "Audio456355/playlist_883350_781143_456355";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode(); // restore shuffle mode from prefs
        expander.repeatMode = getRepeatMode(); // restore repeat mode from prefs
        expander.playlistId = getClass().getName();
        Audio456355_PlaylistManager.setCurrentPlaylist( expander.build() );

        // Tell PlaylistManager what to expand
        expandIntent.putExtra( "com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456355_track_files );
        expandIntent.putExtra( "com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456355_track_titles );
        expandIntent.putExtra( "com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456355_track_descriptions );
        expandIntent.putExtra( "com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456355_track_types );
        expandIntent.putExtra( "com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", "Audio456355_playlist.json" );
        expandIntent.putExtra( "com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( expandIntent );

        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent( "com.VALLELIA.JennieSoloMp3.Audio456355.PlaylistManager.action.SAVE", null, this, Audio456355_PlaylistManager.class );
        saveIntent.putExtra( "com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", "Audio456355_playlist.json" );

        // The playlist must be handed over before the service starts, because the save intent
        // names only the file.
        Audio456355_PlaylistManager.setCurrentPlaylist( playlist );
        startService( saveIntent );
    }

    /**
     * Does nothing until both the timer and the time view exist; afterwards the view is always
     * left visible.
     */
    private void stopBlinking()
    {
        if (( blinkTimer != null ) && ( currentTimeView != null ))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Without the refresh item the request is remembered in progressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if ( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.setActionView( refreshItem, new android.widget.ProgressBar( this ));
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the pending request even when no item exists, so a later menu build shows no spinner.
     */
    private void stopRefreshAnimation()
    {
        if ( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.setActionView( refreshItem, null );
        }

        progressWhenReady = false;
    }

    /**
     * Everything depends on the seek bar; without it nothing is updated. While the service plays
     * this list, the bar takes the service's duration and position and restarts the progress loop
     * when playing. Otherwise the bar is disabled and reset, and the title shows no_track.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            if (( audioService != null ) && isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled( true );
                if ( audioService.hasTrack() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    // only replace a missing or placeholder title
                    if (( trackTitleView == null ) || ( statusText == null ) || statusText.equals( getString( R.string.no_track )))
                    {
                        String title = audioService.getTitle();
                        setTrackTitle( title );
                    }

                    // A position of -1 shows as 0:00 with the bar at 0.
                    int position = audioService.getPosition();
                    String time = "0:00";
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        time = TimeFormatter.format( position );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                    }

                    setCurrentTime( time );

                    // A duration of -1 shows the total as 0:00.
                    int duration = audioService.getDuration();
                    time = "0:00";
                    if ( duration != -1 )
                    {
                        time = TimeFormatter.format( duration );
                    }

                    setTotalTime( time );

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressRunnable, 1000 );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // User drags seek the service only while it plays this list, but the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        if (( fromUser ) && ( audioService != null ))
                        {
                            if ( isPlayingCurrentPlaylist() )
                            {
                                audioService.seekTo( progress );
                            }

                            setCurrentTime( TimeFormatter.format( progress ));
                        }
                    }
                } );

                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                // Idle state: disabled bar at 0, play button, zeroed times, placeholder title, no
                // blink, and the rows redrawn.
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );

                updatePlayPauseButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString( R.string.no_track ));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The view is looked up once and cached; a null result leaves it looked up again on the next
     * call.
     */
    private void setCurrentTime( String time )
    {
        if ( currentTimeView == null ) currentTimeView = (TextView)findViewById( R.id.time_current );
        if ( currentTimeView != null ) currentTimeView.setText( time );
    }

    private void setTotalTime( String time )
    {
        if ( totalTimeView == null ) totalTimeView = (TextView)findViewById( R.id.time_total );
        if ( totalTimeView != null ) totalTimeView.setText( time );
    }

    /**
     * A colour other than -1 becomes the icon colour. With -1, the icon colour comes from the
     * toolbar theme, when one is found. The idle tint always starts from the icon colour and, with
     * a theme, is derived from it. Play, pause, prev, next and the texts use the icon colour;
     * shuffle and repeat use the tint.
     */
    private void applyThemeColors( int foregroundColor )
    {
        if ( foregroundColor != -1 )
        {
            iconColor = foregroundColor;
        }
        else
        {
            int theme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if ( theme != 0 )
            {
                iconColor = ThemeUtils.getIconColor( ThemeUtils.getThemeDefinition( this, theme ));
            }
        }

        tintColor = iconColor;

        int theme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if ( theme != 0 )
        {
            tintColor = ThemeUtils.getTintColor( ThemeUtils.getThemeDefinition( this, theme ), iconColor );
        }

        ImageView playIcon = (ImageView)findViewById( R.id.play );
        if ( playIcon != null ) playIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        ImageView pauseIcon = (ImageView)findViewById( R.id.pause );
        if ( pauseIcon != null ) pauseIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        TextView titleView = (TextView)findViewById( R.id.track_title );
        if ( titleView != null ) titleView.setTextColor( iconColor );
        TextView currentTimeView = (TextView)findViewById( R.id.time_current );
        if ( currentTimeView != null ) currentTimeView.setTextColor( iconColor );
        ImageView prevIcon = (ImageView)findViewById( R.id.prev );
        if ( prevIcon != null ) prevIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        ImageView nextIcon = (ImageView)findViewById( R.id.next );
        if ( nextIcon != null ) nextIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        ImageView shuffleIcon = (ImageView)findViewById( R.id.indicator_shuffle );
        if ( shuffleIcon != null ) shuffleIcon.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
        ImageView repeatIcon = (ImageView)findViewById( R.id.indicator_repeat );
        if ( repeatIcon != null ) repeatIcon.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
        TextView totalTimeView = (TextView)findViewById( R.id.time_total );
        if ( totalTimeView != null ) totalTimeView.setTextColor( iconColor );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * handler covers dismissal without a button.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener options, DialogInterface.OnCancelListener optionalCancelHandler )
    {
        new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).
            setPositiveButton( android.R.string.ok, options ).
            setNegativeButton( android.R.string.cancel, options ).
            setOnCancelListener( optionalCancelHandler ).
            create().show();
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only for the list the service
     * plays: playing true with the service on another list still shows the play button.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        boolean playerIsRight = playing && isPlayingCurrentPlaylist();
        if ( playButton == null ) playButton = (ImageButton)findViewById( R.id.play );
        if ( playButton != null )
        {
            if ( playerIsRight )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null ) pauseButton = (ImageButton)findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            if ( playerIsRight )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone kind. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone( int itemIndex, int type )
    {
        if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ))
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getTypeLabel( type )), Toast.LENGTH_LONG ).show();
        }
        else if ( playlist != null )
        {
            AudioItem audioItem = null;
            if ( playlist.isValidIndex( itemIndex )) audioItem = playlist.getItem( itemIndex );

            if ( audioItem != null )
            {
                if ( audioItem.source.isLiveStream() )
                {
                    Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getTypeLabel( type )), Toast.LENGTH_LONG ).show();
                }
                else
                {
                    boolean hasTelephony = hasTelephony();
                    if ( !hasTelephony && ( type == RingtoneManager.TYPE_RINGTONE ))
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.VALLELIA.JennieSoloMp3.SetRingtoneService.AUDIO_ITEM", audioItem );
                        intent.putExtra( "com.VALLELIA.JennieSoloMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.VALLELIA.JennieSoloMp3.SetRingtoneService.RINGTONE_TYPE", type );
                        startService( intent );
                    }
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Joins the title with whichever of artist, album and year exist, then adds the uri of a
     * remote item. Example: title "Intro", artist "Band", album "Live", no year, local item, gives
     * "Intro (Band, Live)". Without a title the uri alone is used. The result is always wrapped by
     * the listening_to string, even when empty.
     */
    private String buildShareText( AudioItem audioItem )
    {
        String messageText = "";
        if (( audioItem != null ) && ( audioItem.title != null ) && ( audioItem.title.length() > 0 ))
        {
            String artistText = audioItem.artist;
            String albumText = audioItem.album;
            String yearText = audioItem.year;
            boolean hasArtist = ( artistText != null ) && ( artistText.length() > 0 );
            boolean hasAlbum = ( albumText != null ) && ( albumText.length() > 0 );
            boolean hasYear = ( yearText != null ) && ( yearText.length() > 0 );
            if ( hasArtist || hasAlbum || hasYear )
            {
                messageText = audioItem.title + " (";
                if ( hasArtist )
                {
                    messageText += artistText;
                    if ( hasAlbum ) messageText += ", " + albumText;
                    if ( hasYear ) messageText += ", " + yearText;
                }
                else if ( hasAlbum )
                {
                    messageText += albumText;
                    if ( hasYear ) messageText += ", " + yearText;
                }
                else if ( hasYear )
                {
                    messageText += yearText;
                }

                messageText += ")";
            }
            else
            {
                messageText = audioItem.title;
            }

            if ( audioItem.isRemote() )
            {
                if ( messageText.length() > 0 ) messageText += " ";
                messageText += audioItem.uri;
            }
        }
        else if (( audioItem != null ) && ( audioItem.uri != null ) && ( audioItem.uri.length() > 0 ))
        {
            messageText = audioItem.uri;
        }

        messageText = getString( R.string.listening_to, messageText );

        return messageText;
    }

    /**
     * A phone type of PHONE_TYPE_NONE means no telephony; an unavailable TelephonyManager counts
     * as telephony present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        if ( telephonyManager != null )
        {
            return ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
        }
        else
        {
            return true;
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml.
     */
    private boolean hasNewHtml( String uri )
    {
        return (( uri != null ) && !uri.equals( lastBadHtml ));
    }

    /**
     * Only the three RingtoneManager types have a label; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel( int type )
    {
        int stringId;
        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return getString( stringId );
    }

    /**
     * Each entry's group id is its action and its item id the track index, which
     * onContextItemSelected decodes. Track info is offered only for a real item, and the ringtone
     * entry only on devices with telephony.
     */
    private void populateContextMenu( ContextMenu menu, int index )
    {
        if (( playlist == null ) || !playlist.isValidIndex( index )) return;

        AudioItem item = playlist.getItem( index );
        if ( item != null )
        {
            menu.setHeaderTitle( item.title );
            menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
        }
        else
        {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        if ( ringtoneEnabled && hasTelephony() )
        {
            menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
        }

        if ( notificationEnabled )
        {
            menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
        }

        if ( alarmEnabled )
        {
            menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
        }

        if ( shareEnabled )
        {
            menu.add( 4, index, 0, R.string.audio_context_menu_share );
        }
    }

    /**
     * TRACK_INFO_DIALOG and TRACK_INFO_PROGRESS_DIALOG are the managed dialog ids that
     * onCreateDialog and onPrepareDialog switch on; they must stay distinct.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * True while the info dialog is meant to show; saved across recreation and cleared by the
     * dialog's OK and cancel.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Fills the info dialog from the trackInfo fields while it is showing. The progress dialog
     * instead starts the lookup for pendingInfoItem: metadata for a live stream, asset info for a
     * packaged file, URL info otherwise.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
            case TRACK_INFO_DIALOG:
            {
                if ( showingTrackInfo && ( trackInfoView != null ))
                {
                    TextView titleTextView = (TextView)trackInfoView.findViewById( R.id.title_text );
                    if ( titleTextView != null )
                    {
                        titleTextView.setText((( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 )) ? trackInfoTitle : getString( R.string.track_has_no_title ));
                    }

                    View artistHeadingView = trackInfoView.findViewById( R.id.artist_heading );
                    View artistLineView = trackInfoView.findViewById( R.id.artist_line );
                    TextView artistTextView = (TextView)trackInfoView.findViewById( R.id.artist_text );
                    // Each section shows its heading, divider line and text together, or hides all
                    // three when its field is null or empty.
                    if (( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ))
                    {
                        if ( artistHeadingView != null ) artistHeadingView.setVisibility( View.VISIBLE );
                        if ( artistLineView != null ) artistLineView.setVisibility( View.VISIBLE );
                        if ( artistTextView != null )
                        {
                            artistTextView.setText( trackInfoArtist );
                            artistTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( artistHeadingView != null ) artistHeadingView.setVisibility( View.GONE );
                        if ( artistLineView != null ) artistLineView.setVisibility( View.GONE );
                        if ( artistTextView != null ) artistTextView.setVisibility( View.GONE );
                    }

                    View albumHeadingView = trackInfoView.findViewById( R.id.album_heading );
                    View albumLineView = trackInfoView.findViewById( R.id.album_line );
                    TextView albumTextView = (TextView)trackInfoView.findViewById( R.id.album_text );
                    if (( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ))
                    {
                        if ( albumHeadingView != null ) albumHeadingView.setVisibility( View.VISIBLE );
                        if ( albumLineView != null ) albumLineView.setVisibility( View.VISIBLE );
                        if ( albumTextView != null )
                        {
                            albumTextView.setText( trackInfoAlbum );
                            albumTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( albumHeadingView != null ) albumHeadingView.setVisibility( View.GONE );
                        if ( albumLineView != null ) albumLineView.setVisibility( View.GONE );
                        if ( albumTextView != null ) albumTextView.setVisibility( View.GONE );
                    }

                    View yearHeadingView = trackInfoView.findViewById( R.id.year_heading );
                    View yearLineView = trackInfoView.findViewById( R.id.year_line );
                    TextView yearTextView = (TextView)trackInfoView.findViewById( R.id.year_text );
                    if (( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ))
                    {
                        if ( yearHeadingView != null ) yearHeadingView.setVisibility( View.VISIBLE );
                        if ( yearLineView != null ) yearLineView.setVisibility( View.VISIBLE );
                        if ( yearTextView != null )
                        {
                            yearTextView.setText( trackInfoYear );
                            yearTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( yearHeadingView != null ) yearHeadingView.setVisibility( View.GONE );
                        if ( yearLineView != null ) yearLineView.setVisibility( View.GONE );
                        if ( yearTextView != null ) yearTextView.setVisibility( View.GONE );
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View shoutcastLineView = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                    if (( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ))
                    {
                        if ( shoutcastHeadingView != null ) shoutcastHeadingView.setVisibility( View.VISIBLE );
                        if ( shoutcastLineView != null ) shoutcastLineView.setVisibility( View.VISIBLE );
                        if ( shoutcastTextView != null )
                        {
                            shoutcastTextView.setText( trackInfoShoutcast );
                            shoutcastTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( shoutcastHeadingView != null ) shoutcastHeadingView.setVisibility( View.GONE );
                        if ( shoutcastLineView != null ) shoutcastLineView.setVisibility( View.GONE );
                        if ( shoutcastTextView != null ) shoutcastTextView.setVisibility( View.GONE );
                    }

                    View descriptionHeadingView = trackInfoView.findViewById( R.id.description_heading );
                    View descriptionLineView = trackInfoView.findViewById( R.id.description_line );
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById( R.id.description_text );
                    if (( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ))
                    {
                        if ( descriptionHeadingView != null ) descriptionHeadingView.setVisibility( View.VISIBLE );
                        if ( descriptionLineView != null ) descriptionLineView.setVisibility( View.VISIBLE );
                        if ( descriptionTextView != null )
                        {
                            descriptionTextView.setText( trackInfoDescription );
                            descriptionTextView.setVisibility( View.VISIBLE );

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null )
                            {
                                // Posted so the scroll applies after the dialog's layout, when the
                                // content height is known.
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if ( descriptionHeadingView != null ) descriptionHeadingView.setVisibility( View.GONE );
                        if ( descriptionLineView != null ) descriptionLineView.setVisibility( View.GONE );
                        if ( descriptionTextView != null ) descriptionTextView.setVisibility( View.GONE );
                    }
                }

                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG:
            {
                if ( pendingInfoItem != null )
                {
                    boolean isLiveStream = pendingInfoItem.source.isLiveStream();
                    if ( isLiveStream )
                    {
                        // A live stream whose uri equals lastBadHtml gets no new metadata request,
                        // and its info shows with TrackInfo.empty().
                        if ( hasNewHtml( pendingInfoItem.uri ))
                        {
                            final AudioItem item = pendingInfoItem;

                            pendingInfoItem = item;
                            MetadataTask metadataTask = new MetadataTask( new Audio456355_MetadataListener( this, item ));
                            infoTask = metadataTask;
                            metadataTask.execute( item.uri );
                        }
                        else
                        {
                            // reuse old status
                            showTrackInfo( pendingInfoItem, TrackInfo.empty() );
                        }
                    }
                    else
                    {
                        final AudioItem item = pendingInfoItem;

                        pendingInfoItem = item;
                        TrackInfoListener loadResultHandler = new Audio456355_TrackInfoListener( this, item );

                        // A packaged asset is opened under the playlist folder when one is set.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                        if ( item.isAsset() )
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask( loadResultHandler );
                            infoTask = assetInfoTask;
                            try
                            {
                                String path = item.uri;
                                String folder = playlist.folder;
                                if (( folder != null ) && !"".equals( folder ))
                                {
                                    path = folder + "/" + path;
                                }

                                AssetFileDescriptor fileDescriptor = getAssets().openFd( path );
                                assetInfoTask.execute( fileDescriptor );
                            }
                            catch ( IOException e )
                            {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;

                                //noinspection ConstantConditions
                                if ( handler != null )
                                {
                                    handler.post( new Audio456355_ShowPlainTrackInfo( this, item ));
                                }
                            }
                        }
                        else
                        {
                            // Every other non-live item is looked up by its uri.
                            UrlInfoTask urlInfoTask = new UrlInfoTask( loadResultHandler );
                            infoTask = urlInfoTask;
                            urlInfoTask.execute( item.uri );
                        }
                    }
                }
                else
                {
                    //noinspection ConstantConditions
                    if ( handler != null )
                    {
                        // With no item to look up, the failure message is posted.
                        handler.post( new Audio456355_ShowTrackInfoFailure( this ));
                    }
                }

                break;
            }
        }
    }

    /**
     * Declared volatile, so a value written on one thread is seen by others. It is saved under
     * "LastBad7Html" and compared by hasNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup task, if any. It is cleared by showTrackInfo, by the progress dialog's
     * cancel and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. It is set before the progress dialog shows and saved
     * across recreation.
     */
    AudioItem pendingInfoItem;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Empties the track-info fields before they are filled for another track.
    void clearTrackInfo()
    {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    // The info of a newly shown track starts at its top.
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    // Drops the info dialog, so that the next showDialog builds it from the fields.
    void refreshTrackInfo()
    {
        removeDialog( TRACK_INFO_DIALOG );
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the main thread's handler. A
     * TrackInfo that is null, or the TrackInfo.empty() instance itself, shows only the title and
     * description. Otherwise the stream name is added under the title and the listener, peak,
     * maximum and bitrate lines fill the details.
     */
    void showTrackInfo( final AudioItem item, final TrackInfo info )
    {
        infoTask = null;
        pendingInfoItem = null;

        //noinspection ConstantConditions
        if ( handler != null )
        {
            Runnable showMessageRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( TRACK_INFO_PROGRESS_DIALOG );

                    String title;
                    String details;
                    if (( info == null ) || ( info == TrackInfo.empty()))
                    {
                        // No stream metadata: show the track title only
                        title = item.title;
                        details = "";
                    }
                    else
                    {
                        String separator = System.getProperty( "line.separator" );
                        String streamName = info.getStreamName();
                        // Example: title "Radio" and stream name "Night" give "Radio", two line
                        // separators, then "Night"; an empty stream name leaves the title alone.
                        title = ( streamName.length() > 0 ) ? item.title + separator + separator + streamName : item.title;

                        // A non-zero status reads as online, zero as offline.
                        String status = getString( ( info.status != 0 ) ? R.string.metadata_status_online : R.string.metadata_status_offline );
                        String currentListeners = getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners );
                        String peakListeners = getString( R.string.metadata_peak_listeners, info.peakListeners );
                        String maxListeners = getString( R.string.metadata_max_listeners, info.maxListeners );
                        String bitrate = getString( R.string.metadata_bitrate, info.bitrate );

                        details = status + separator +
                            currentListeners + separator +
                            peakListeners + separator +
                            maxListeners + separator +
                            bitrate;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = details;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog( TRACK_INFO_DIALOG );

                    hasNewHtml( item.uri );
                }
            };

            handler.post( showMessageRunnable );
        }
    }
}
