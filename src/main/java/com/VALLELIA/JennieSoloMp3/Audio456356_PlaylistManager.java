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
 * Runs load, expand and save requests one at a time on the IntentService worker thread, recording
 * progress in shared preferences and announcing results through local broadcasts.
 */
public class Audio456356_PlaylistManager extends IntentService
{
  /**
   * Shared across instances because each service instance is destroyed once its queue drains.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set from onStartCommand on the main thread while onHandleIntent reads it on the worker thread,
   * hence volatile.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Audio456356_PlaylistManager()
  {
    super("Audio456356_PlaylistManager");
  }

  /**
   * A maximum age of 0 disables the staleness check in loadPlaylist, so this intent loads a
   * playlist however old it is.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.action.LOAD", null, paramContext, Audio456356_PlaylistManager.class);
    localIntent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed; the status
   * written explains which, except for cancelled or failed loads, which leave it unchanged.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Age is measured from the time before open, so slow opens do not make a file look
          // older. Example: saved 1000 ms before now with maximum age 500 gives 1000 > 500, so
          // STALE.
          long l2 = l1 - this.loader.timestamp;
          // a positive maximum age rejects playlists saved too long ago or in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.loader.buildPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The service is told about the playlist before currentPlaylist is updated and the
          // broadcast goes out in onHandleIntent.
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Reads the status persisted by setStatus, so other components see progress without binding to
   * the service. Returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
    {
      // valueOf throws if the stored name is not a constant of PlaylistStatus.
      PlaylistStatus localPlaylistStatus2 = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      localPlaylistStatus1 = localPlaylistStatus2;
    }
    return localPlaylistStatus1;
  }

  public static String getActionPrefix()
  {
    return "com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.";
  }

  static void setPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent2 = new Intent();
        localIntent2.setAction("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent2.addCategory("android.intent.category.DEFAULT");
        localIntent2.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent2);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached both for invalid arguments and when save throws an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * commit writes synchronously, so the status is stored before the next step on the worker thread
   * runs.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Every error broadcast carries the current status name so receivers can tell which operation
   * failed.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    boolean bool = false;
    if (getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING)
      bool = true;
    return bool;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    boolean bool;
    if ((localPlaylistStatus != PlaylistStatus.LOADING) && (localPlaylistStatus != PlaylistStatus.EXPANDING))
      bool = false;
    else
      bool = true;
    return bool;
  }

  /**
   * EXPANDING counts as saving as well, since an expand may end with a save.
   */
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    boolean bool;
    if ((localPlaylistStatus != PlaylistStatus.SAVING) && (localPlaylistStatus != PlaylistStatus.EXPANDING))
      bool = false;
    else
      bool = true;
    return bool;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A loader is not cancelled while SAVING so an in-progress save can finish.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str3 = paramIntent.getStringExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME");
        // When the extra is absent the maximum age defaults to 86400000 ms, one day.
        long l = paramIntent.getLongExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str3 != null) && (!"".equals(str3)))
        {
          Playlist localPlaylist1 = loadPlaylist(str3, l);
          // A result is dropped if a cancel arrived at any point, even when the load itself
          // finished.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist1 != null)
            {
              if (localPlaylist1 != null)
              {
                Intent localIntent4 = new Intent();
                localIntent4.setAction("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent4.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is replaced only when loading succeeded and was not cancelled.
                currentPlaylist = localPlaylist1;
                localIntent4.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", str3);
                localIntent4.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.playlistId);
                this.broadcastManager.sendBroadcast(localIntent4);
              }
            }
            else
            {
              Intent localIntent3 = new Intent();
              localIntent3.setAction("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              localIntent3.addCategory("android.intent.category.DEFAULT");
              // The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
              localIntent3.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.STATUS", this.status.name());
              localIntent3.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME", str3);
              this.broadcastManager.sendBroadcast(localIntent3);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str3, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str3, null);
        }
      }
      else if ("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist2 = currentPlaylist;
        if (localPlaylist2 != null)
        {
          String str2 = localPlaylist2.playlistId;
          // Resource ids default to 0 when absent; getStringArray then throws
          // Resources.NotFoundException.
          int i = paramIntent.getIntExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str4 = paramIntent.getStringExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME");
          int n;
          // Saving after expansion needs both the flag and a filename other than empty; a null
          // filename still sets n, and savePlaylist then reports the error.
          if (("".equals(str4)) || (!paramIntent.getBooleanExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            n = 0;
          else
            n = 1;
          Playlist localPlaylist3;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist2.playlistId);
            localPlaylist3 = null;
          }
          else if (localPlaylist2 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist2.playlistId, localPlaylist2.playlistOwnerId);
              if (this.expander != null)
              {
                // The four arrays are passed to addTracks side by side, presumably one entry per
                // track in each.
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                this.expander.files = localPlaylist2.files;
                this.expander.storageKey = localPlaylist2.folder;
                this.expander.descriptions = localPlaylist2.descriptions;
                this.expander.titles = localPlaylist2.titles;
                this.expander.trackTypes = localPlaylist2.trackTypes;
                localPlaylist3 = this.expander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist3 = null;
              }
            }
            else
            {
              localPlaylist3 = null;
            }
          }
          else
          {
            localPlaylist3 = null;
          }
          // Cancellation is checked after the build, so a cancel during expansion discards the
          // built playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str2);
          }
          else if (localPlaylist3 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The service is given the built playlist.
            AudioService.onPlaylistExpanded(localPlaylist3);
            if (localPlaylist3 != null)
            {
              Intent localIntent2 = new Intent();
              localIntent2.setAction("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent2.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is replaced before the broadcast so receivers calling getPlaylist
              // see the expanded list.
              currentPlaylist = localPlaylist3;
              localIntent2.putExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.playlistId);
              this.broadcastManager.sendBroadcast(localIntent2);
            }
            if (n != 0)
              savePlaylist(localPlaylist3, str4);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str2);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.action.SAVE".equals(str1))
      {
        // savePlaylist sets SAVING again itself; this earlier write covers the wait before it
        // runs.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.VALLELIA.JennieSoloMp3.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.action.CANCEL".equals(str1));
    }
  }

  /**
   * CANCEL is handled here on the main thread because onHandleIntent would only reach it after
   * queued work finishes.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.VALLELIA.JennieSoloMp3.Audio456356.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf leads to onDestroy, which cancels the loader and expander if still running.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
