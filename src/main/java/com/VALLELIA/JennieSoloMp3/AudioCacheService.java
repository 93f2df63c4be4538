/*
 * Keeps the in-memory map of downloaded audio items for the current cache file and coordinates
 * helper services through local broadcasts. FileDownloader fetches items, AudioCacheSaver and
 * AudioCacheLoader write and read whole maps, and AudioCacheUpdater records a finished download
 * for a map that is not current. Maps are shared through a static registry keyed by cache file
 * name, and the saver intent carries only that name. Status changes stamp lastChangeTime and
 * finished saves stamp lastSaveTime, and comparing the two decides whether another save is needed.
 * A count of started downloads keeps the service in the foreground until the last one ends, which
 * also triggers a save.
 */
package com.VALLELIA.JennieSoloMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach it through the ServiceBinder returned by onBind, and started clients reach
 * it through the actions handled in onStartCommand. Both paths end in the same public methods,
 * which act on the field cache.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Registry of maps by cache file name. It is static, so entries outlive any one service
     * instance, and it stays null until the first putCacheMap call creates it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file a loader was last started for, or "" when none is running. loadFile uses it
     * to drop a repeat request, and loader replies are acted on only when their name matches it.
     */
    private String loadingFile;
    /**
     * Name of the file a saver is running for, or "" when none is. startSaving drops a second
     * request for the same name, and saver replies with any other name are ignored.
     */
    private String savingFile;
    /**
     * File the map in cache belongs to. An empty value means no file has been chosen yet, and
     * switchFile then merges the existing items into the first file's map instead of saving them.
     */
    private String currentFile = "";
    /**
     * Load request that waits for a running save. Each saver reply starts it through loadFile and
     * then clears it, and loadFile also clears it when that same file is started directly.
     */
    private String queuedFile = "";
    /**
     * Wall-clock time of the latest status change or map adoption. hasChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Request time of the last save that reported success. For example, a save requested at 900
     * that finishes after a change at 1000 leaves this at 900, so hasChanges stays true.
     */
    private long lastSaveTime;
    /** When the running save was asked for. */
    private long savingStartTime;
    /**
     * URLs whose download this service counts as running. It is reset to null whenever its last
     * entry is removed, so every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Optional extra receiver of status changes. When non-null, it is called after each status
     * broadcast.
     */
    private StatusListener externalListener;
    /**
     * Number of downloads started by startDownload that have not yet ended. End handlers reduce
     * it, clamp it at 0, and at 0 save any changes and leave the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update rebuilds the same notification instead of
     * creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Sends and receives broadcasts inside this app's process only. onCreate sets it before any
     * receiver is registered, and every broadcast method relies on that.
     */
    android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * One receiver per helper service. Each is created and registered in onCreate only while null,
     * and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    // Called when a cached file has been deleted. If the deletion failed,
    // broadcasts an error message. During shutdown, the listener is set
    // to null.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                // Signal UI to reflect file removal.
                broadcastDeleted(fromUri, toPath);
            } else {
                // Can't delete the file.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,
                        toPath));
            }
        }
    };

    /**
     * Field initializers run in the order they are written, so deleteListener is already set when
     * this map is built. statusListener, declared below, is still null at this point, and onCreate
     * attaches it afterwards.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    // Status listener is passed to AudioCacheMap and called when a
    // cache item's status changes.
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status) {
            // Record the time of this change.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(file, status);
            // If an external listener has been set, pass on the
            // notification.
            if (externalListener != null)
                externalListener.onStatusChanged(file, status);
        }
    };

    /**
     * A null map removes the entry for the name, and a null or empty name is ignored. For example,
     * putCacheMap("a", null) after putCacheMap("a", m) leaves no entry for "a".
     */
    public static void putCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            // cacheMaps is created lazily on first use.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0) {
            if (cacheMaps != null)
                return cacheMaps.get(file);
        }
        return null;
    }

    /**
     * Saves under currentFile only when something changed since the last successful save. An empty
     * currentFile makes startSaving do nothing.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Writes a persistent flag "notfound_<name>" to the private preferences named
     * "AudioCacheService". loadCache reads that same key, so a flagged file is never handed to the
     * loader for merging again. apply writes the value in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context
                    .getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name just before the saver starts, because the intent
     * carries only the name. A request for the name already being saved is dropped, not queued. A
     * request for a different name replaces savingFile, so replies for the earlier save no longer
     * match.
     */
    private void startSaving(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (cache != null) {
                if (!file.equals(savingFile)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(file, cache);
                    saverIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FILENAME",
                            file);
                    savingFile = file;
                    savingStartTime = System.currentTimeMillis();
                    android.support.v4.content.ContextCompat.startForegroundService(this,
                            saverIntent);
                }
            }
        }
    }

    /**
     * If no map is registered for the file, a new map is installed at once and filled by an
     * asynchronous load. Either way saveOld merges the outgoing map's items into the new current
     * map.
     */
    private void switchCache(String file, boolean saveOld) {
        AudioCacheMap newCache = getCacheMap(file);
        if (newCache == null) {
            AudioCacheMap oldCache = cache;
            // The new map starts empty. Its items arrive through the asynchronous load below,
            // unless saveOld merges in the outgoing map's items.
            cache = new AudioCacheMap(deleteListener);
            if (saveOld && oldCache != null)
                cache.merge(oldCache);
            // The constructor takes only the delete listener, so status changes in the new map
            // reach this service only after this assignment.
            cache.statusListener = statusListener;
            putCacheMap(file, cache);
            // Registration comes before the load, so getCacheMap already returns this map while
            // the loader runs. loadFile drops the call when the same file is already loading.
            loadFile(file);
        } else {
            // A map from the registry may still carry listeners from an earlier service instance
            // or none at all, so both are replaced with this instance's listeners before it
            // becomes current.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (saveOld) {
                if (cache != null)
                    if (newCache != cache) {
                        // Carry over the items of the map in use so far.
                        newCache.merge(cache);
                    }
            }
            cache = newCache;
        }
        // Set last, after cache has been replaced, so currentFile always names the file of the map
        // now in cache.
        currentFile = file;
    }

    /**
     * True only when the latest change is strictly newer than the last saved request time. At
     * equal times it returns false.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses channel id "audio_cache", which onCreate creates on newer platforms. Callers set the
     * content text and progress on each use because the builder keeps the values from the last
     * call.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true). // only alert the first time
                    setOngoing(true). // cannot be swiped away
                    setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the map currently in cache, whatever name is passed. switchFile therefore calls
     * it before replacing cache.
     */
    private void saveCache(String file) {
        startSaving(file, cache);
    }

    /**
     * The set is created on first use. Adding a URL twice keeps one entry, so a DOWNLOADING reply
     * for a URL that startDownload already added changes nothing.
     */
    private void trackDownload(String url) {
        if (pendingUrls == null)
            pendingUrls = new android.support.v4.util.ArraySet<>();
        pendingUrls.add(url);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Older versions ignore the channel id given
        // to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            c.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            c.setShowBadge(false);
            c.enableLights(false);
            c.enableVibration(false);
            notificationManager.createNotificationChannel(c);
        }
        // The field initializer has already created a map. It is replaced only when it is missing
        // or is the shared EMPTY map, and the status listener is then attached to whichever map is
        // kept.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered before any helper is started, so replies are not missed.
        // Every filter adds CATEGORY_DEFAULT, which matches the category that the outgoing
        // broadcasts in this class add.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.VALLELIA.JennieSoloMp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.VALLELIA.JennieSoloMp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.VALLELIA.JennieSoloMp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.VALLELIA.JennieSoloMp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.VALLELIA.JennieSoloMp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VALLELIA.JennieSoloMp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.VALLELIA.JennieSoloMp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.VALLELIA.JennieSoloMp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Reset together with registration so that no stale name matches a saver reply.
                // loadingFile is reset the same way below.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VALLELIA.JennieSoloMp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.VALLELIA.JennieSoloMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.VALLELIA.JennieSoloMp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.VALLELIA.JennieSoloMp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.VALLELIA.JennieSoloMp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.VALLELIA.JennieSoloMp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.VALLELIA.JennieSoloMp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.VALLELIA.JennieSoloMp3.AudioCache.action.START")) {
            // Takes no action.
        } else if (action.equals("com.VALLELIA.JennieSoloMp3.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.FILENAME");
            // An empty file name falls back to currentFile. If both are empty, startSaving
            // receives an empty or null name and does nothing.
            if (file == null || file.length() == 0)
                if (currentFile != null && currentFile.length() > 0)
                    file = currentFile;
            boolean saveIfChanged = intent.getBooleanExtra(
                    "com.VALLELIA.JennieSoloMp3.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, which forces a save. When it is true, the save
            // runs only if hasChanges reports a newer change.
            if (!saveIfChanged || hasChanges()) {
                saveCache(file);
            }
        } else if (action.equals("com.VALLELIA.JennieSoloMp3.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.FILENAME");
            if (file == null || file.length() == 0)
                if (currentFile != null && currentFile.length() > 0)
                    file = currentFile;
            loadFile(file);
        } else if (action.equals("com.VALLELIA.JennieSoloMp3.AudioCache.action.SET_ITEM")) {
            // Takes no action.
        } else if (action.equals("com.VALLELIA.JennieSoloMp3.AudioCache.action.DOWNLOAD")) {
            // Absent OVERWRITE or AUTOPLAY extras count as false, and a missing AUTOPLAY_INTENT
            // arrives as null.
            startDownload(intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI"),
                    intent.getBooleanExtra("com.VALLELIA.JennieSoloMp3.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.VALLELIA.JennieSoloMp3.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI"));
        }
        // START_NOT_STICKY tells the system NOT to recreate the
        // service if it's terminated.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map stays in the static registry after this service is gone, so its listeners are
        // removed to stop it from calling into this instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // nothing to do here.
        return true;
    }

    /**
     * Every outgoing broadcast below is sent only through the local broadcaster with
     * CATEGORY_DEFAULT. Listeners tell them apart by action, with a FILENAME, FILE or FROM_URI and
     * TO_PATH extra.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.VALLELIA.JennieSoloMp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the generic error with an empty FILE extra. broadcastErrorMessage sends the same
     * action with a file and a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.VALLELIA.JennieSoloMp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.VALLELIA.JennieSoloMp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.ERROR_MESSAGE",
                message);
        intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.VALLELIA.JennieSoloMp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.VALLELIA.JennieSoloMp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.VALLELIA.JennieSoloMp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.VALLELIA.JennieSoloMp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Starts the loader as a plain service, while saves use startForegroundService. A request
     * equal to loadingFile is dropped until a reply clears it.
     */
    final void loadFile(String file) {
        if (file != null && file.length() > 0) {
            if (!file.equals(loadingFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FILENAME", file);
                loadingFile = file;
                startService(loaderIntent);
                if (file.equals(queuedFile))
                    queuedFile = "";
            }
        }
    }

    /**
     * The file must not be null, because length is read first. If the file equals currentFile,
     * nothing happens. With no current file, the existing items are merged into the new file's
     * map. Otherwise the old map is registered and saved under its own name, then switchCache runs
     * without merging. For example, going from "a" to "b" saves the map as "a" and adopts the
     * registered or a fresh map for "b". When cache is null, switchCache runs without merging.
     */
    public final void switchFile(String file) {
        if (file.length() > 0) {
            if (cache != null) {
                if (!file.equals(currentFile)) {
                    if (currentFile != null && currentFile.length() > 0) {
                        // Save the old cache's info before switching.
                        putCacheMap(currentFile, cache);
                        saveCache(currentFile);
                    } else {
                        switchCache(file, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            switchCache(file, false);
        }
    }

    /**
     * Starts a merge load for an older file unless it is flagged as not found or is the current
     * file. The MERGE_AND_DELETE reply is handled in AudioCacheLoaderReceiver, which folds the
     * loaded map into the current one and deletes the file.
     */
    public final void loadCache(String file) {
        if (file.length() > 0) {
            boolean notFound = false;
            if (file.length() > 0) {
                SharedPreferences prefs = this
                        .getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + file, false);
                }
            }
            if (!notFound) {
                if (!file.equals(currentFile)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FILENAME", file);
                    loaderIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.MERGE_AND_DELETE",
                            true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * The setters below pass through to the current map and do nothing after onDestroy has set
     * cache to null.
     */
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setSaved(String fromUri, boolean isSaved) {
        if (cache != null) {
            cache.setSaved(fromUri, isSaved);
        }
    }

    /**
     * Null-safe, because pendingUrls is null whenever no download is counted.
     */
    final boolean isPending(String url) {
        return (this.pendingUrls != null && url != null
                && this.pendingUrls.contains(url));
    }

    /**
     * Starts a plain download with no overwrite and no autoplay, through the same checks as
     * startDownload.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns false when cache is null, the URL is null or empty, or no connection is available,
     * and it starts nothing in those cases. The notification is built before those checks so that
     * it is ready for startForeground.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay,
                                       PendingIntent playIntent) {
        // Returns true if the file is already cached or a download was
        // started.
        if (isPending(url)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cache != null && url != null && url.length() > 0) {
            // Without overwrite, an item with an existing file is reported as READY with
            // ALREADY_IN_CACHE and returns true without being counted. If the file is gone, the
            // item falls through to a new download.
            if (!overwrite) {
                if (cache.contains(url)) {
                    String path = cache.getPath(url);
                    // Already cached: report it only if the file still
                    // exists.
                    if ((new File(path)).exists()) {
                        cache.setStatus(url,
                                CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.VALLELIA.JennieSoloMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI", url);
                        intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(intent);
                        return true;
                    }
                }
            }

            if (ConnectivityUtils.isAvailable()) {
                cache.setStatus(url, CacheItem.Status.QUEUED);

                // Make sure the cache directory exists.
                (new File(cache.getDirectory())).mkdirs();

                // The file name is stored in the map before getPath is read below, so TO_PATH
                // points at the newly chosen file.
                String downloadFilename = cache.createFilename(url);
                cache.setFilename(url, downloadFilename);

                Intent intent =
                        new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI", url);
                intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.TO_PATH", cache.getPath(url));
                // Initial requests are for media files.
                intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY", autoplay);
                // Sending the current file name lets the downloader's replies be matched later.
                // When the name differs from currentFile at that time, the receiver treats the
                // item as belonging to another map.
                intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY_INTENT",
                            playIntent);
                }
                // The downloader is always told not to overwrite, and the overwrite parameter only
                // affects the cache check above.
                intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.OVERWRITE", false);
                // A text/html response is listed as unacceptable, and the media Accept header
                // above is sent with it.
                ArrayList<String> rejectThese = new ArrayList<>();
                rejectThese.add("text/html");
                intent.putStringArrayListExtra(
                        "com.VALLELIA.JennieSoloMp3.extra.UNACCEPTABLE_MIME_TYPES", rejectThese);
                // The count is raised and the service put in the foreground only for a download
                // that starts, so a call that starts none leaves both as they were.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                trackDownload(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The count and pendingUrls are not touched
     * here, and that happens when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.Status status = cache.getStatus(fromUri);
                boolean cancellable = (status == CacheItem.Status.QUEUED
                        || status == CacheItem.Status.DOWNLOADING);
                if (cancellable) {
                    Intent intent = new Intent("com.VALLELIA.JennieSoloMp3.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI",
                            fromUri);
                    intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.AUDIO_CACHE_FILENAME",
                            currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once the item is known and a connection is available, even if the path is empty
     * and nothing is done. A missing file is marked unsaved and READY at once. An existing file is
     * deleted in the background, and the map is updated only in the callback.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0
                && ConnectivityUtils.isAvailable() && cache.contains(fromUri)) {
            final String path = cache.getPath(fromUri);
            // The callback keeps the map, which outlives this service in the registry.
            final AudioCacheMap map = cache;
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            if (deleted) {
                                map.setSaved(fromUri, false);
                                map.setStatus(fromUri,
                                        CacheItem.Status.READY);
                                // File deleted.
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(
                                        R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(path);
                } else {
                    cache.setSaved(fromUri, false);
                    cache.setStatus(fromUri,
                            CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() after onDestroy, so callers never receive null from this
     * method itself.
     */
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        if (cache != null) {
            return cache.isTracked(fromUri);
        }
        return false;
    }

    public final boolean contains(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    /**
     * Returns "" when no map is available. Otherwise the map's own value is returned.
     */
    public final String getPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    /**
     * Sends the status as its enum constant name, with the URI in the FILE extra.
     */
    void broadcastStatus(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.VALLELIA.JennieSoloMp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.STATUS", status.name());
        intent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FILE", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A reply whose AUDIO_CACHE_FILENAME equals currentFile is handled for any URI, and any other
     * reply only when the current map tracks the URI. The flag is read once at the start, before
     * any handler changes currentFile.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String autoplayFileName = intent
                    .getStringExtra("com.VALLELIA.JennieSoloMp3.extra.AUDIO_CACHE_FILENAME");
            boolean isAutoplayCacheMap = (autoplayFileName != null &&
                    autoplayFileName.equals(currentFile));
            if ("com.VALLELIA.JennieSoloMp3.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromUri = intent.
                        getStringExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Adding the URL here makes the later end events count it as pending even when
                    // startDownload did not add it. activeDownloads is not raised here, and the
                    // clamp at 0 below covers that case.
                    if (isAutoplayCacheMap || cache.isTracked(fromUri)) {
                        String toPath = intent
                                .getStringExtra("com.VALLELIA.JennieSoloMp3.extra.TO_PATH");
                        cache.setStatus(fromUri,
                                CacheItem.Status.DOWNLOADING);
                        trackDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.VALLELIA.JennieSoloMp3.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String fromUri = intent
                        .getStringExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isAutoplayCacheMap || cache.isTracked(fromUri)) {
                        String toPath = intent.
                                getStringExtra("com.VALLELIA.JennieSoloMp3.extra.TO_PATH");
                        cache.setSaved(fromUri, true);
                        cache.setStatus(fromUri,
                                CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY",
                                false)) {
                            PendingIntent playPendingIntent = intent
                                    .getParcelableExtra("com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY_INTENT");
                            if (playPendingIntent != null) {
                                try {
                                    playPendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                    // Ignore clicks if intent deactivated.
                                }
                            }
                        }
                        // The pending check must come before the removal below, because isPending
                        // reads the same set.
                        boolean decrementActiveDownloads = isAutoplayCacheMap || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // When the last counted download ends, pending changes are saved and the
                        // foreground notification is removed. The CANCELLED and ERROR branches
                        // below repeat this bookkeeping.
                        if (decrementActiveDownloads) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every reply whose cache file differs from currentFile, whether or
                    // not the block above handled it. The updater gets all the downloader's extras
                    // plus KEY, PATH and the map's file name, so that file's stored map is updated
                    // instead of the current one.
                    if (!isAutoplayCacheMap) {
                        String toPath = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.TO_PATH");
                        if (autoplayFileName != null && autoplayFileName.length() > 0
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // Save a record of the download to the item's cache map.
                            Intent saveDownloadedIntent =
                                    new Intent("com.VALLELIA.JennieSoloMp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                            // Pass along the downloader's extras.
                            if (intent != null)
                                saveDownloadedIntent.putExtras(intent.getExtras());
                            saveDownloadedIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.AUDIO_CACHE_FILENAME",
                                    autoplayFileName);
                            saveDownloadedIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.KEY",
                                    fromUri);
                            saveDownloadedIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(
                                    AudioCacheService.this, saveDownloadedIntent);
                        }
                    }
                }
            } else if ("com.VALLELIA.JennieSoloMp3.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fromUri = intent
                        .getStringExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isAutoplayCacheMap || cache.isTracked(fromUri)) {
                        long progress = intent.getLongExtra("com.VALLELIA.JennieSoloMp3.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.VALLELIA.JennieSoloMp3.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.TO_PATH");
                        String filename = "";
                        if (toPath != null) {
                            // Only the last path segment is shown, for example
                            // "/files/cache/track.mp3" becomes "track.mp3". Backslashes are tried
                            // only when no forward slash exists, and a path without either is
                            // shown whole.
                            int slashPos = toPath.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = toPath.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                filename = toPath.substring(slashPos + 1);
                            } else {
                                filename = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder().
                                setContentText(filename).
                                setProgress((int)total, (int)progress, false).
                                build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.VALLELIA.JennieSoloMp3.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent
                        .getStringExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isAutoplayCacheMap || cache.isTracked(fromUri)) {
                        // Marks the item CANCELLED and runs the same pending and count bookkeeping
                        // as a finished download, but sends no DOWNLOADED broadcast.
                        cache.setStatus(fromUri,
                                CacheItem.Status.CANCELLED);
                        boolean decrementActiveDownloads = isAutoplayCacheMap || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (decrementActiveDownloads) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.VALLELIA.JennieSoloMp3.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent
                        .getStringExtra("com.VALLELIA.JennieSoloMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isAutoplayCacheMap || cache.isTracked(fromUri)) {
                        // Marks the item ERROR. A non-empty downloader message is forwarded in its
                        // own ERROR broadcast, and otherwise the generic error is sent.
                        cache.setStatus(fromUri,
                                CacheItem.Status.ERROR);
                        String error = intent.
                                getStringExtra("com.VALLELIA.JennieSoloMp3.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.VALLELIA.JennieSoloMp3.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.VALLELIA.JennieSoloMp3.extra.FILE", error);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean decrementActiveDownloads = isAutoplayCacheMap || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (decrementActiveDownloads) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies for savingFile, so a reply for a save that a later request replaced is
     * ignored. Every outcome clears savingFile and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.VALLELIA.JennieSoloMp3.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // hasChanges compares lastChangeTime with this value. The save's start is
                    // used, so a status change that lands while a save is running stays unsaved.
                    lastSaveTime = savingStartTime;
                    Intent outgoing = new Intent();
                    outgoing.setAction("com.VALLELIA.JennieSoloMp3.AudioCache.broadcast.SAVED");
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoing.putExtra("com.VALLELIA.JennieSoloMp3.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(outgoing);
                    savingFile = "";
                    // Check if there's a queued load request.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.VALLELIA.JennieSoloMp3.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.VALLELIA.JennieSoloMp3.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies both for plain loads started by loadFile and for merge loads started by
     * loadCache, which set the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.VALLELIA.JennieSoloMp3.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge path. When a map is registered under the loaded name, the current
                    // items are merged into it and it becomes cache, registered under currentFile.
                    // Its file is then deleted in the background and flagged as not found, and its
                    // registry entry is removed. For example, with current "main" and loaded
                    // "old", the items end up under "main" and "old" is never loaded again.
                    if (intent.getBooleanExtra("com.VALLELIA.JennieSoloMp3.extra.MERGE_AND_DELETE", false)) {
                        boolean removeMap = false;
                        if (filename.length() > 0) {
                            if (!filename.equals(currentFile)) {
                                // Merge the current items into the loaded
                                // map, make it the current one, then delete
                                // the loaded file.
                                AudioCacheMap buffer = getCacheMap(filename);
                                if (buffer != null) {
                                    if (buffer != null) {
                                        buffer.deleteListener = deleteListener;
                                        buffer.statusListener = statusListener;
                                        if (buffer != cache && cache != null) {
                                            buffer.merge(cache);
                                        }
                                        cache = buffer;
                                        putCacheMap(currentFile, cache);
                                    }
                                    // file isn't needed anymore.
                                    File file = getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean deleted) {}
                                        })).execute(path);
                                    }

                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename.length() > 0 && cacheMaps != null)
                                        cacheMaps.remove(filename);
                                    removeMap = true;
                                }
                            }
                        }
                        // The time is bumped only when a merge happened, so the merged map counts
                        // as changed and the next save writes it under currentFile.
                        if (removeMap) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Pass true for saveOld to merge in the items of
                        // the map in use before loading.
                        switchCache(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        // A load of another file leaves its map in the registry for a later switch.
                        loadingFile = "";
                    }
                }
            } else if ("com.VALLELIA.JennieSoloMp3.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.VALLELIA.JennieSoloMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                // A missing file on a merge load is flagged so that loadCache skips it next time.
                // A missing file on a plain load is reported as an error only when it matches
                // loadingFile.
                String filename = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.FILENAME");
                if (intent.getBooleanExtra("com.VALLELIA.JennieSoloMp3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        // File not found is an error here.
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.VALLELIA.JennieSoloMp3.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                // Errors from merge loads are ignored, leaving the current map and the loader
                // state unchanged.
                String filename = intent.getStringExtra("com.VALLELIA.JennieSoloMp3.extra.FILENAME");
                if (!intent.getBooleanExtra("com.VALLELIA.JennieSoloMp3.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the results of recording a download into a non-current map. For a URL still counted
     * as pending, it removes the URL, lowers the count and, at 0, saves and leaves the foreground.
     * Unlike the downloader receiver, the count is lowered whenever the URL is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.VALLELIA.JennieSoloMp3.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String fromUri = intent.getStringExtra(
                        "com.VALLELIA.JennieSoloMp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(
                            "com.VALLELIA.JennieSoloMp3.extra.PATH");
                    // The autoplay extras come from this broadcast's own intent, so playback
                    // starts only if they were present in it.
                    if (intent.getBooleanExtra("com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY",
                            false)) {
                        PendingIntent playPendingIntent = intent
                                .getParcelableExtra("com.VALLELIA.JennieSoloMp3.extra.AUTOPLAY_INTENT");
                        if (playPendingIntent != null) {
                            try {
                                playPendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                // Ignore clicks if intent deactivated.
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        // A pending download has been recorded.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A URL that is not pending is still reported as downloaded, but the count
                        // is not changed.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.VALLELIA.JennieSoloMp3.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra(
                        "com.VALLELIA.JennieSoloMp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled or failed recording only ends the counting for a pending URL,
                    // and neither case sends a DOWNLOADED broadcast.
                    if (isPending(fromUri)) {
                        // Recording a pending download was cancelled.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.VALLELIA.JennieSoloMp3.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra(
                        "com.VALLELIA.JennieSoloMp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        // Recording a pending download failed.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
