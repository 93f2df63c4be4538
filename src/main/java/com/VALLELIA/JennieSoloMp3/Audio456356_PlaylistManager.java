/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: intents are handled
 * one at a time on a worker thread, while a CANCEL intent is acted on at once in onStartCommand on
 * the main thread and only sets volatile flags that the worker checks. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so other components
 * can query it through the static readStatus helpers. The loaded or expanded playlist is kept in
 * the static currentPlaylist, which SAVE writes out. Results go out as local broadcasts carrying
 * the filename, playlist id or status name.
 */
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

public class Audio456356_PlaylistManager extends IntentService
{
  /**
   * Shared across the whole process rather than per service instance; LOAD and EXPAND replace it,
   * setCurrentPlaylist lets other code set it, and SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;
  /**
   * These three are volatile because onStartCommand and onDestroy touch them on the main thread
   * while onHandleIntent reads and replaces them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Holds the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set in onCreate; every broadcast here goes through it, so only receivers in this app's process
   * get them.
   */
  private LocalBroadcastManager broadcastManager;

  public Audio456356_PlaylistManager()
  {
    super("Audio456356_PlaylistManager");
  }

  /**
   * The maximum age of 0 turns off the age check in loadPlaylist, so a file of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.action.LOAD", null, context, Audio456356_PlaylistManager.class);
    intent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Reads the file through a new PlaylistLoader and returns the built playlist, or null when the
   * load is cancelled, fails, is stale or throws; a cancelled or failed load returns null without
   * changing the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failedStatus;
      try
      {
        // The clock is read before loading, so the age is measured from the start of the load.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with a maximum age of 86,400,000 and a timestamp 90,000,000 ms before now,
          // age is 90,000,000 and the result is STALE; a timestamp 1,000 ms after now gives age
          // -1,000, also STALE.
          long age = now - this.loader.timestamp;
          // a positive maximum age rejects playlists saved too long ago or in the future
          if ((maxAgeInMilliseconds > 0L) && ((age < 0L) || (age > maxAgeInMilliseconds)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.buildPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService gets the playlist before this method returns, ahead of any broadcast sent
          // by onHandleIntent.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException ex)
      {
        // FileNotFoundException must be caught before IOException, its superclass, so a missing
        // file is reported as NOT_FOUND rather than ERROR_LOADING.
        failedStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        failedStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failedStatus);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored; a stored string that is not a PlaylistStatus
   * constant name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
    {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Every action and broadcast string in this class starts with this prefix; the extra keys use a
   * different one.
   */
  public static String getActionPrefix()
  {
    return "com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Sends PLAYLIST_SAVED with the filename on success; a null playlist, a null or empty filename,
   * or an IOException all end in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so the stored status is in place before any broadcast that
   * follows.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status name, so callers set the failure status first; filename and playlist
   * id are added only when not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcast.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcast.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // True during an expand as well as during a load.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as well, since an expand may end with a save.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled; every broadcast method depends on it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // No loader is cancelled while the status is SAVING, so a save in progress is left to finish;
    // otherwise an active load or save is marked CANCELLED, and a pending or running expander is
    // cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age is 86,400,000 ms, one day.
        long maxAgeInMilliseconds = intent.getLongExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty filename fails at once with ERROR_LOADING.
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
          // A cancel on the service, the loader or the expander turns the result into
          // CANCELLED_LOADING, even if a playlist was built.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            else
            {
              // A null result that was not cancelled carries the status, such as STALE or
              // NOT_FOUND, so receivers can tell the reasons apart.
              Intent broadcast = new Intent();
              broadcast.setAction("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.STATUS", this.status.name());
              broadcast.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", filename);
              this.broadcastManager.sendBroadcast(broadcast);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on the current playlist; without one it fails with ERROR_EXPANDING and
        // an error broadcast that has no ids.
        Playlist previousPlaylist = currentPlaylist;
        if (previousPlaylist != null)
        {
          String playlistId = previousPlaylist.playlistId;
          // Each resource id defaults to 0 when its extra is missing; callers must supply all four
          // string-array ids, since getStringArray is called on each.
          int fileResId = intent.getIntExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILES_RES_ID", 0);
          int titleResId = intent.getIntExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionResId = intent.getIntExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypeResId = intent.getIntExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME");
          // Saving after expansion needs both the flag and a filename other than empty; a null
          // filename still passes, and savePlaylist then reports the error.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expandedPlaylist;
          // A cancel received before expansion began ends it here, before anything is built.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, previousPlaylist.playlistId);
            expandedPlaylist = null;
          }
          else if (previousPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander is seeded with the previous playlist's id, owner, files, folder,
              // titles, descriptions and track types, then given the four new arrays through
              // addTracks before build.
              this.expander = new Playlist.PlaylistExpander(previousPlaylist.playlistId, previousPlaylist.playlistOwnerId);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(fileResId);
                String[] titles = resources.getStringArray(titleResId);
                String[] descriptions = resources.getStringArray(descriptionResId);
                String[] trackTypes = resources.getStringArray(trackTypeResId);
                this.expander.files = previousPlaylist.files;
                this.expander.storageKey = previousPlaylist.folder;
                this.expander.descriptions = previousPlaylist.descriptions;
                this.expander.titles = previousPlaylist.titles;
                this.expander.trackTypes = previousPlaylist.trackTypes;
                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancelled expander takes priority over a built result, so a cancelled expansion
          // never replaces currentPlaylist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The service is given the built playlist.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent broadcast = new Intent();
            broadcast.setAction("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast so receivers calling
            // getCurrentPlaylist see the expanded list.
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
            this.broadcastManager.sendBroadcast(broadcast);
            // The save runs on this same worker thread after the EXPANDED broadcast, so its SAVING
            // and SAVED or ERROR_SAVING statuses follow EXPANDED.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
        // ERROR_SAVING through savePlaylist.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancel requests are handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
