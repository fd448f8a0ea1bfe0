/*
 * Keeps an in-memory map of cached audio items for the current cache file and drives separate
 * loader, saver, updater and downloader services by intent, learning their results through four
 * local-broadcast receivers and reporting its own AudioCache.broadcast events. Shared fields tie
 * these flows together: currentFilename and cacheMap name the active map, savingFilename,
 * loadingFilename and queuedLoadFilename make a load wait while a save runs, and pendingDownloads
 * with activeDownloads track downloads that hold the service in the foreground. Every item status
 * change stamps lastUpdateTime, and a save runs only when that stamp is later than the last save.
 * A static registry keyed by cache filename holds maps across service instances.
 */
package com.garrenor.descendants3;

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
 * Callers reach the AudioCacheApi methods either through the LocalBinder returned by onBind or by
 * starting the service with one of the AudioCache.action intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate; every broadcast method and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * An empty name means no current file. The name is sent with each download so results can be
     * matched back to the file that started them.
     */
    String currentFilename = ""; // should be kept in sync with cacheMap
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Stays null until onCreate sets it to empty. While it is non-empty, startLoad queues loads
     * instead of starting them, and startSaver ignores a second save of the same name.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file the loader is reading; startLoad drops a request for this same name, and
     * loader results for other names are ignored outside merge mode.
     */
    private String loadingFilename;
    /**
     * Holds at most one name: a later queued load replaces an earlier one. Each saver outcome
     * starts it and clears it.
     */
    private String queuedLoadFilename = ""; // loaded once the current save has finished
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts downloads begun in the foreground. Every result path clamps it at zero, and reaching
     * zero saves unsaved changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts. It is attached to every map
     * the service adopts, so deletes report through this service whichever map is current.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String filename, String filePath, boolean deleted) {
            if (deleted)
                broadcastDeleted(filename, filePath);
            else broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Replaced by switchToFile and by merge-mode loads, and set to null in onDestroy, which is why
     * the public item methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Static, so the maps outlive any one service instance for the life of the process. Created
     * lazily as a ConcurrentHashMap by registerMap, and null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts with
     * SET_DOWNLOADED for downloads that belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garrenor.descendants3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.garrenor.descendants3.extra.KEY");
                // The KEY extra carries the downloaded uri; a missing or empty key ignores the
                // broadcast entirely.
                if (filename != null && filename.length() > 0) {
                    final String filePath = intent.getStringExtra("com.garrenor.descendants3.extra.PATH");
                    // Autoplay is fired before any bookkeeping, and a cancelled PendingIntent is
                    // caught so the remaining steps still run.
                    if (intent.getBooleanExtra("com.garrenor.descendants3.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.garrenor.descendants3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // the autoplay request was cancelled, so don't autoplay
                            }
                        }
                    }
                    // Only a pending uri lowers activeDownloads. Example: two downloads started
                    // give a count of 2; the first SAVED leaves 1, the second leaves 0, which
                    // triggers saveIfChanged and stopForeground(true), removing the notification.
                    // A SAVED for a uri that is not pending still broadcasts DOWNLOADED but leaves
                    // the count alone.
                    if (isPendingDownload(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            // The set is nulled when emptied, so the null check in
                            // isPendingDownload also covers the empty case.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(filename, filePath);
                        --activeDownloads;
                        // Clamping keeps extra results from driving the count below zero, which
                        // would otherwise delay the next stop out of the foreground.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(filename, filePath);
                    }
                }
            }
            else if ("com.garrenor.descendants3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.garrenor.descendants3.extra.KEY");
                if (filename != null && filename.length() > 0 && isPendingDownload(filename)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(filename);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.garrenor.descendants3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.garrenor.descendants3.extra.KEY");
                if (filename != null && filename.length() > 0 && isPendingDownload(filename)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(filename);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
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
    /**
     * Handles loader results in two modes: a normal load that makes the loaded file current, and
     * MERGE_AND_DELETE, which folds another file's map into the current one and then removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garrenor.descendants3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.garrenor.descendants3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In merge mode nothing happens when the loaded name is the current file or
                    // when no map is registered under it, and no LOADED is sent then.
                    if (intent.getBooleanExtra("com.garrenor.descendants3.extra.MERGE_AND_DELETE", false)) {
                        boolean updated = false;
                        if (!filename.equals(currentFilename)) {
                            // Looks the loaded file's map up in the static registry; a null result
                            // means no map was registered under that name.
                            final AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = mapListener;
                                cacheMap.statusListener = statusCallback;
                                // The loaded map absorbs the current one and then replaces it, so
                                // items from both survive. A map is never merged into itself.
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                AudioCacheService.this.cacheMap = cacheMap;
                                // associate current filename -> merged AudioCacheMap
                                registerMap(currentFilename, AudioCacheService.this.cacheMap);
                                // the merged file is no longer needed: delete it and mark it as not found
                                final File oldFile = getFileStreamPath(filename);
                                final String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onComplete(boolean success) {}
                                    });
                                    task.execute(oldPath);
                                }
                                // Persisted in shared preferences, so isMarkedNotFound reports
                                // true for this name from now on, even though the delete task may
                                // not have finished yet.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) // forget the merged file's map
                                    cacheMaps.remove(filename);
                                updated = true;
                            }
                        }
                        // Stamping the update time makes the merged content count as unsaved, so
                        // the next saveIfChanged writes it out.
                        if (updated) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // With mergeChanges true, the registered map for this file absorbs the
                        // in-memory one, keeping edits made while loading. If no map was
                        // registered, switchToFile makes an empty map, and its startLoad call is
                        // dropped because loadingFilename still holds this name.
                        switchToFile(filename, true);
                        if (filename.equals(queuedLoadFilename))
                            queuedLoadFilename = "";
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after switchToFile, which is what keeps its startLoad from
                        // reloading the same file.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.garrenor.descendants3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.garrenor.descendants3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.garrenor.descendants3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.garrenor.descendants3.extra.FILENAME");
                if (intent.getBooleanExtra("com.garrenor.descendants3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.garrenor.descendants3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.garrenor.descendants3.extra.FILENAME");
                if (!intent.getBooleanExtra("com.garrenor.descendants3.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    /**
     * Handles saver results. Each of SAVED, CANCELLED and ERROR clears savingFilename and then
     * starts any queued load, but only when the result names the file being saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garrenor.descendants3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.garrenor.descendants3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Reads the TIMESTAMP extra, the key under which startSaver sends the time the
                    // save started, or 0 if it is missing. Example: a save stamped at 1000
                    // followed by a status change at 1005 gives 1005 > 1000, so changes still
                    // count as unsaved.
                    lastSaveTime = intent.getLongExtra("com.garrenor.descendants3.extra.TIMESTAMP", 0);
                    broadcastSaved(filename);
                    savingFilename = "";
                    // savingFilename must be cleared first; otherwise startLoad would see a save
                    // in progress and queue the load again.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            else if ("com.garrenor.descendants3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.garrenor.descendants3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            else if ("com.garrenor.descendants3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.garrenor.descendants3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save likewise keeps lastSaveTime, so a later saveIfChanged retries
                    // it.
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Both are System.currentTimeMillis stamps; hasUnsavedChanges compares them.
     */
    private long lastUpdateTime; // these times are used to decide whether there is any reason to save the cache
    private long lastSaveTime;
    /**
     * Handles FileDownloader progress and results. sameFile is true only when the download was
     * started while its cache file was current, because download() tags each request with
     * currentFilename.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.garrenor.descendants3.extra.AUDIO_CACHE_FILENAME");
            final boolean sameFile = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("com.garrenor.descendants3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.garrenor.descendants3.extra.FROM_URI");
                // A result is applied to the current map when it belongs to the current file or
                // when that map already holds the uri.
                if (uri != null && uri.length() > 0 && (sameFile || cacheMap.hasItem(uri))) {
                    final String path = intent.getStringExtra("com.garrenor.descendants3.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // Marks the uri pending so later results release it. DOWNLOADING does not
                    // raise activeDownloads; only download() does.
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.garrenor.descendants3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.garrenor.descendants3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (sameFile || cacheMap.hasItem(uri))) {
                    final String path = intent.getStringExtra("com.garrenor.descendants3.extra.TO_PATH");
                    cacheMap.setPinned(uri, true);
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.garrenor.descendants3.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.garrenor.descendants3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // the autoplay request was cancelled, so don't autoplay
                            }
                        }
                    }
                    // Decided before the uri leaves the pending set, since removing it first would
                    // make isPendingDownload false.
                    boolean noteActive = sameFile;
                    if (!noteActive && isPendingDownload(uri))
                        noteActive = true;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(uri, path);
                    // Example: one active download for the current file finishing takes the count
                    // from 1 to 0, so the map is saved if changed and the service leaves the
                    // foreground.
                    if (noteActive) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // download belongs to another cache file: let the updater record it there
                if (!sameFile) {
                    final String path = intent.getStringExtra("com.garrenor.descendants3.extra.TO_PATH");
                    if (audioCacheFilename != null && audioCacheFilename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                        final Intent service = new Intent("com.garrenor.descendants3.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                        // All the downloader's extras are copied first, so extras such as autoplay
                        // pass through; the three named extras are then set explicitly.
                        service.putExtras(intent.getExtras());
                        service.putExtra("com.garrenor.descendants3.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        service.putExtra("com.garrenor.descendants3.extra.KEY", uri);
                        service.putExtra("com.garrenor.descendants3.extra.PATH", path);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, service);
                    }
                }
            }
            else if ("com.garrenor.descendants3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.garrenor.descendants3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (sameFile || cacheMap.hasItem(uri))) {
                    // Missing progress values default to 0.
                    long fileLength = intent.getLongExtra("com.garrenor.descendants3.extra.PROGRESS_BYTES", 0);
                    long fileTotal = intent.getLongExtra("com.garrenor.descendants3.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    final String path = intent.getStringExtra("com.garrenor.descendants3.extra.TO_PATH");
                    if (path != null) {
                        fileName = path;
                        // Shows only the last path segment. Example: "/data/x/a.mp3" gives
                        // "a.mp3", "C:\\a\\b.mp3" gives "b.mp3", and a path with no separator is
                        // shown whole.
                        final int lastSlash = fileName.lastIndexOf('/');
                        final int lastSeparator = lastSlash >= 0 ? lastSlash : fileName.lastIndexOf('\\');
                        if (lastSeparator >= 0)
                            fileName = fileName.substring(lastSeparator + 1);
                    }
                    final Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)fileTotal, (int)fileLength, false)
                        .build();
                    // Uses the same id as startForeground in download(), so progress replaces the
                    // foreground notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.garrenor.descendants3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.garrenor.descendants3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (sameFile || cacheMap.hasItem(uri))) {
                    // The status is updated for any accepted uri, but the counter moves only for
                    // the current file's download or a pending uri.
                    cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (sameFile || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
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
            else if ("com.garrenor.descendants3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.garrenor.descendants3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (sameFile || cacheMap.hasItem(uri))) {
                    // The downloader's message is broadcast when present; otherwise a generic
                    // error is sent.
                    cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.garrenor.descendants3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastError(errorMessage);
                    else broadcastError();
                    // The same release rule as cancellation, so a failed download still lets the
                    // service leave the foreground.
                    if (sameFile || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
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
    /**
     * Reads the flag written by markNotFound from this class's private preferences. An empty name
     * returns false without reading.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_"+filename, false);
            }
        }
        return false;
    }
    /**
     * A null map unregisters the name. A null or empty name is ignored, so nothing is ever
     * registered under an empty key.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            // associate filename -> cacheMap
            if (cacheMap != null)
                cacheMaps.put(filename, cacheMap);
            else cacheMaps.remove(filename);
        }
    }
    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * isMarkedNotFound sees the flag straight away.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Changes count as unsaved only when the last update is strictly later than the last save.
     * Both are millisecond stamps, and a save is stamped when it starts, so an update in the same
     * millisecond as a save's start counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }
    /**
     * Built once and reused, so progress updates only change the text and progress bar. The
     * "audio_cache" channel is created in onCreate, and setOnlyAlertOnce keeps repeated updates
     * from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return notificationBuilder;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind, wrapping this instance.
        return new LocalBinder<>(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on Android 8 and later, and one must be created before
        // startForeground posts to it. Low importance gives no sound, and secret visibility hides
        // the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has usually made a map already; this replaces it only when it is
        // null or the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusCallback;
        // Each receiver is registered at most once; the null checks match onDestroy, which
        // unregisters and nulls each one.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrenor.descendants3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garrenor.descendants3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garrenor.descendants3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garrenor.descendants3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garrenor.descendants3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrenor.descendants3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garrenor.descendants3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garrenor.descendants3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Starting from empty ensures startLoad does not take a missing save name as a save in
            // progress.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrenor.descendants3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garrenor.descendants3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.garrenor.descendants3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garrenor.descendants3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrenor.descendants3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.garrenor.descendants3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.garrenor.descendants3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone, so the saver's outcome is not handled by this
        // instance. startSaver registers the map under currentFilename, so it stays in the static
        // registry after the service ends.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners stops a map still held by the registry from calling back
            // into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on the item methods answer as if empty, through their null checks.
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // Each action is handled at once; START_NOT_STICKY at the end means the system does not
        // restart the service after killing it.
        if (action.equals("com.garrenor.descendants3.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.garrenor.descendants3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garrenor.descendants3.extra.FILENAME");
            // A missing or empty name falls back to the current file; if that is empty too,
            // startSaver rejects the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) // null filename means use current file
                filename = currentFilename;
            final boolean onlyIfChanged = intent.getBooleanExtra("com.garrenor.descendants3.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless an update is newer than the
            // last save.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveFile(filename);
        }
        else if (action.equals("com.garrenor.descendants3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garrenor.descendants3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) // null filename means use current file
                filename = currentFilename;
            // startLoad ignores an empty name, so with no current file this does nothing.
            startLoad(filename);
        }
        else if (action.equals("com.garrenor.descendants3.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.garrenor.descendants3.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.garrenor.descendants3.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.garrenor.descendants3.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.garrenor.descendants3.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.garrenor.descendants3.extra.AUTOPLAY_INTENT");
            // The boolean result of download() is discarded when it is started by intent.
            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.garrenor.descendants3.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.garrenor.descendants3.extra.FROM_URI");
            // deleteCachedFile itself checks the uri, so a missing extra simply does nothing.
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true; // allow onRebind()
    }
    /**
     * False for a null uri and for an empty or never-created set.
     */
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }
    /**
     * Adding a uri already present leaves the set unchanged.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(uri);
    }
    /**
     * Attached to every map the service adopts. Each status change stamps lastUpdateTime, which
     * marks the cache unsaved, broadcasts STATUS_CHANGE and then notifies statusListener if one is
     * set.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() { // status callback receives notification of item status changes
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (statusListener != null)
                statusListener.onStatusChanged(filename, status);
        }
    };
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Saves into currentFilename, which startSaver rejects when it is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Needs a non-empty name and a map. A request for the file already being saved is dropped,
        // not queued.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the filename before the saver starts.
            registerMap(filename, cacheMap);
            intent.putExtra("com.garrenor.descendants3.extra.FILENAME", filename);
            intent.putExtra("com.garrenor.descendants3.extra.TIMESTAMP", System.currentTimeMillis()); // changes after this count as unsaved
            // Set before the saver starts so that any startLoad arriving meanwhile is queued.
            savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Returns null for a null or empty name, before any registration, and for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap acm = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            acm = cacheMaps.get(filename);
        }
        return acm;
    }
    private Set<String> pendingDownloads;
    /**
     * When no map is registered, an empty map is created, registered and loaded into. Otherwise
     * the registered map is adopted, optionally absorbing the current in-memory one. Either way
     * the file becomes current.
     */
    final void switchToFile(String filename, boolean mergeChanges) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener); // first cache map
            this.cacheMap = cacheMap;
            this.cacheMap.statusListener = statusCallback;
            // associate filename -> current AudioCacheMap
            registerMap(filename, this.cacheMap);
            startLoad(filename);
        }
        else {
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = statusCallback;
            if (mergeChanges && this.cacheMap != null && cacheMap != this.cacheMap)
                cacheMap.merge(this.cacheMap);
            this.cacheMap = cacheMap;
        }
        currentFilename = filename;
    }
    /**
     * Saves the current map under the given name, which need not be currentFilename.
     */
    final void saveFile(String filename) {
        if (cacheMap != null) {
            startSaver(filename, cacheMap);
        }
    }
    /**
     * Requests for the file already loading are dropped. loadingFilename is cleared when the
     * loader reports LOADED, CANCELLED or an error. A load asked for while a save runs is queued.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) { // no reason to start loading a file we're already loading
            if (savingFilename != null && savingFilename.length() > 0) {
                queuedLoadFilename = filename;
                return;
            }
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garrenor.descendants3.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Clears the queue when the load being started is the queued one, so the same file is
            // not loaded again after the current save ends.
            if (filename.equals(queuedLoadFilename))
                queuedLoadFilename = "";
        }
    }
    /**
     * Returns true when the uri is already pending, when a cached file is reused, or when the
     * downloader was started. Returns false for an empty uri, no map, or unavailable storage. Only
     * a started downloader raises the counter and puts the service in the foreground.
     */
    public final boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns before the checks below, so a repeat request neither restarts the download nor
        // raises activeDownloads.
        if (isPendingDownload(from_uri)) { // already being downloaded
            return true;
        }
        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            // A cached entry is reused only if its file is still on disk; a stale entry falls
            // through to a fresh download.
            if (!overwrite && cacheMap.isCached(from_uri)) {
                final String file_path = cacheMap.getFilePath(from_uri);
                if (new File(file_path).exists()) {
                    cacheMap.setStatus(from_uri, CacheItem.Status.READY);
                    broadcastDownloadReady(from_uri, file_path);
                    return true;
                }
            }
            // With storage unavailable, nothing is changed and false is returned.
            if (StorageState.isAvailable()) {
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // The count rises before the service enters the foreground, and each result path
                // later brings it back down.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(from_uri, CacheItem.Status.QUEUED);
                // Creates the cache directory and any missing parents before a path inside it is
                // generated.
                new File(cacheMap.getDirectory()).mkdirs();
                final String file_path = cacheMap.generateFilePath(from_uri);
                cacheMap.setFilePath(from_uri, file_path);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.garrenor.descendants3.extra.FROM_URI", from_uri);
                intent.putExtra("com.garrenor.descendants3.extra.TO_PATH", cacheMap.getFilePath(from_uri));
                intent.putExtra("com.garrenor.descendants3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garrenor.descendants3.extra.AUTOPLAY", autoplay);
                // The results carry this name back, which lets the receiver tell current-file
                // downloads from those of another file.
                intent.putExtra("com.garrenor.descendants3.extra.AUDIO_CACHE_FILENAME", currentFilename); // pass this into downloader so it is passed to results
                intent.putExtra("com.garrenor.descendants3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.garrenor.descendants3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.garrenor.descendants3.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html"); // an HTML response is not the requested audio, so the download counts as failed
                intent.putStringArrayListExtra("com.garrenor.descendants3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // Marked pending only after the downloader has been started.
                addPendingDownload(from_uri);
                return true;
            }
        }
        return false;
    }
    /**
     * Downloads with no overwrite and no autoplay.
     */
    public final boolean downloadSimple(String uri) {
        return download(uri, false, false, null);
    }
    final void broadcastSaved(String file_id) {
        final Intent intent = new Intent();
        intent.setAction("com.garrenor.descendants3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrenor.descendants3.extra.FILENAME", file_id);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String file_id) {
        final Intent intent = new Intent();
        intent.setAction("com.garrenor.descendants3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrenor.descendants3.extra.FILENAME", file_id);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String file_id) {
        final Intent intent = new Intent();
        intent.setAction("com.garrenor.descendants3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrenor.descendants3.extra.FILENAME", file_id);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends an empty FILE extra for a failure with nothing to name.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.garrenor.descendants3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrenor.descendants3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastError(String file_id) {
        final Intent intent = new Intent();
        intent.setAction("com.garrenor.descendants3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrenor.descendants3.extra.FILE", file_id);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends both the item's uri and a readable message.
     */
    final void broadcastErrorFor(String from_uri, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.garrenor.descendants3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrenor.descendants3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.garrenor.descendants3.extra.FILE", from_uri);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastStatusChange(String from_uri, CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.garrenor.descendants3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name.
        intent.putExtra("com.garrenor.descendants3.extra.STATUS", status.name());
        intent.putExtra("com.garrenor.descendants3.extra.FILE", from_uri);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent when download() finds the file already cached, in place of DOWNLOADING and DOWNLOADED.
     */
    final void broadcastDownloadReady(String from_uri, String to_path) {
        final Intent intent = new Intent();
        intent.setAction("com.garrenor.descendants3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrenor.descendants3.extra.FROM_URI", from_uri);
        intent.putExtra("com.garrenor.descendants3.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloading(String from_uri, String to_path) {
        final Intent intent = new Intent();
        intent.setAction("com.garrenor.descendants3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrenor.descendants3.extra.FROM_URI", from_uri);
        intent.putExtra("com.garrenor.descendants3.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String from_uri, String to_path) {
        final Intent intent = new Intent();
        intent.setAction("com.garrenor.descendants3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrenor.descendants3.extra.FROM_URI", from_uri);
        intent.putExtra("com.garrenor.descendants3.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String from_uri, String to_path) {
        final Intent intent = new Intent();
        intent.setAction("com.garrenor.descendants3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrenor.descendants3.extra.FROM_URI", from_uri);
        intent.putExtra("com.garrenor.descendants3.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }
    public final CacheItem getItem(String from_uri) {
        // With no map, returns CacheItem.empty() rather than null.
        return cacheMap != null ? cacheMap.getItem(from_uri) : CacheItem.empty();
    }
    public final void setItemState(String from_uri, CacheItem.Status to_state) {
        if (cacheMap != null)
            cacheMap.setStatus(from_uri, to_state);
    }
    public final void setItemProgress(String from_uri, int to_progress) {
        if (cacheMap != null)
            cacheMap.setProgress(from_uri, to_progress);
    }
    public final void setItemPinned(String from_uri, boolean to_pinned) {
        if (cacheMap != null)
            cacheMap.setPinned(from_uri, to_pinned);
    }
    public final boolean hasItem(String from_uri) {
        return cacheMap != null ? cacheMap.hasItem(from_uri) : false;
    }
    public final boolean isCached(String from_uri) {
        return cacheMap != null ? cacheMap.isCached(from_uri) : false;
    }
    /**
     * Returns true whenever the uri is cached and storage is available, even when the stored path
     * is empty and nothing is deleted, and false otherwise. The result does not say whether the
     * delete succeeded.
     */
    public final boolean deleteCachedFile(final String from_uri) { // the file itself is deleted in the background
        if (cacheMap != null && from_uri != null && from_uri.length() > 0 && StorageState.isAvailable() && cacheMap.isCached(from_uri)) {
            final String file_path = cacheMap.getFilePath(from_uri);
            if (file_path != null && file_path.length() > 0) {
                if (new File(file_path).exists()) {
                    final AudioCacheMap cacheMap = this.cacheMap; // onDestroy() clears the field before the task may report
                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onComplete(boolean success) {
                            // On success the item is unpinned and set READY before DELETED is
                            // broadcast; on failure the item is left unchanged and an error naming
                            // the path is sent.
                            if (success) {
                                cacheMap.setPinned(from_uri, false);
                                cacheMap.setStatus(from_uri, CacheItem.Status.READY);
                                broadcastDeleted(from_uri, file_path);
                            }
                            else broadcastErrorFor(from_uri, getString(R.string.unable_to_delete_file, file_path));
                        }
                    });
                    task.execute(file_path);
                }
                else {
                    // A file already gone is cleared at once, and no DELETED broadcast is sent for
                    // it.
                    cacheMap.setPinned(from_uri, false);
                    cacheMap.setStatus(from_uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }
    public final String getFilePath(String from_uri) {
        // With no map, returns an empty path.
        String file_path = "";
        if (cacheMap != null)
            file_path = cacheMap.getFilePath(from_uri);
        return file_path;

    }
}
