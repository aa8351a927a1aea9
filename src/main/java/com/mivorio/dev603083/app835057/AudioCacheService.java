/*
 * Keeps an in-memory map of cached audio items for the active cache file, and drives other
 * services that download, save, load and update that map, using local broadcasts as their return
 * channel. Requests arrive either as start commands or as direct calls on the bound instance. Each
 * request starts a helper service by explicit intent. Registered receivers then pick up that
 * helper's result broadcasts, update the map and the in-flight bookkeeping, and rebroadcast
 * AudioCache-level events for listeners. Several paths share the same state: the current, saving,
 * loading and pending file names, the set of URIs being downloaded with its foreground count, and
 * change and save timestamps that decide whether a save is needed. A static table keyed by file
 * name holds maps handed off before a save starts and maps looked up when switching or merging.
 */
package com.mivorio.dev603083.app835057;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheStatusSource through the getPosition and getStatus overrides below. Both
 * delegate to the active map and return defaults once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements CacheStatusSource {
    /**
     * Passed as the first constructor argument to every AudioCacheMap created here, and returned
     * by getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static, so every instance shares it. putCache creates it lazily as a ConcurrentHashMap, so
     * it stays null until the first put, and getCache checks for that. putCache with a null map
     * removes an entry, and mergeAndDelete also removes entries.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file a saver was started for, or empty when no save is in flight. startSaver
     * ignores a second request for the same name, and each saver result clears it.
     */
    private String savingFileName;
    /**
     * Name of the file a plain load was started for, or empty. It blocks duplicate startLoader
     * calls, and loader results match against it. Merge loads from loadAndMerge never set it.
     */
    private String loadingFileName;
    /**
     * Active cache file. Empty means none has been chosen yet, which makes setCurrentCache adopt
     * the new file by merging the items gathered so far.
     */
    private String currentFileName = "";
    /**
     * A file waiting to be loaded. When a save finishes, the saver receiver loads it. It is
     * cleared once a loader starts for it or its load completes.
     */
    private String pendingFileName = "";
    /**
     * hasPendingChanges compares these two. Example: a change at 1000 and a save at 1500 mean
     * nothing is pending; a later change at 2000 makes a save due again.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change and after every completed load, so freshly loaded or merged
     * data also counts as unsaved.
     */
    private long lastChangeTime;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Incremented by startDownloadForeground and decremented by finishDownload, clamped at zero.
     * When it reaches zero, the service saves and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs with a download in flight. It is null whenever empty, because removePendingDownload
     * resets it, so isDownloading checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Attached to every map this service adopts. It turns the map's deletion outcome into a
     * DELETED broadcast, or into an ERROR broadcast with a formatted message naming the relative
     * path.
     */
    private AudioCacheMap.Listener deleteListener = new AudioCacheMap.Listener() {
        @Override
        public void onDeleted(String fromUri, String relativePath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, relativePath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, relativePath));
            }
        }
    };
    /**
     * Built at field initialization. onCreate replaces it only if it is null or the EMPTY
     * sentinel.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     * Stamping lastChangeTime here is what makes a later save-if-changed request actually write.
     * The STATUS_CHANGE broadcast carries the state's enum name and the item key, and is then
     * forwarded to externalListener if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileKey, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev603083.app835057.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev603083.app835057.extra.FILE", fileKey);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(fileKey, status);
            }
        }
    };
    private StatusListener externalListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained first because the receivers, the listeners and every broadcast helper below use
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, the "audio_cache" channel must exist before
        // getNotificationBuilder's notifications can show. It is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Wires the map's status changes into broadcasts and into the lastChangeTime stamp.
        cache.statusListener = statusListener;
        // Each receiver is registered only while its field is null. A repeated onCreate therefore
        // does not double-register, and onDestroy unregisters each one and nulls the field again.
        // This one listens for all five downloader outcomes.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev603083.app835057.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev603083.app835057.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev603083.app835057.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(
                    downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev603083.app835057.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(
                    saverReceiver, intentFilter);
            // Reset together with registration so a stale name cannot make startSaver skip the
            // first save.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev603083.app835057.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(
                    loaderReceiver, intentFilter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev603083.app835057.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(
                    updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START only makes sure the service is running, SET_ITEM does
        // nothing, and unrecognized actions fall through to the return.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev603083.app835057.AudioCache.action.START")) {
            // Do nothing.
        } else if (action.equals("com.mivorio.dev603083.app835057.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // requestSave sends this as true. The save then runs only when a change is newer than
            // the last completed save.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev603083.app835057.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev603083.app835057.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // startLoader silently ignores empty names and names already being loaded.
            startLoader(fileName);
        } else if (action.equals("com.mivorio.dev603083.app835057.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev603083.app835057.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra(
                    "com.mivorio.dev603083.app835057.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra(
                    "com.mivorio.dev603083.app835057.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra(
                    "com.mivorio.dev603083.app835057.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.mivorio.dev603083.app835057.extra.AUTOPLAY_INTENT");
            // The boolean result is discarded. Outcomes reach listeners only through broadcasts.
            downloadFileWithOptions(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev603083.app835057.AudioCache.action.DELETE")) {
            final String fileToDelete = intent.getStringExtra(
                    "com.mivorio.dev603083.app835057.extra.FROM_URI");
            deleteCachedFile(fileToDelete);
        }
        // The system will not recreate the service after killing it just to redeliver commands.
        return START_NOT_STICKY;
    }

    /**
     * Each download start counts itself before calling startForeground under the shared
     * notification id, so later starts replace the same notification rather than adding another.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves to the current file only. When currentFileName is empty, startSaver drops the request.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Requires a non-empty name and a non-null map, and skips a name already being saved. The map
     * is published in the static table under that name before the saver starts. ContextCompat
     * starts the saver as a foreground service on Android O and later, and as an ordinary service
     * before that.
     */
    private void startSaver(String fileName, AudioCacheMap audioCache) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCache != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCache(fileName, audioCache);
                    intent.putExtra("com.mivorio.dev603083.app835057.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts the loader as an ordinary service and records the name so duplicates are skipped. A
     * matching pendingFileName is cleared because its load is now under way.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev603083.app835057.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * A null or empty name is ignored entirely, and the table is not even created. A null map
     * removes the name's entry instead of storing it.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheMaps.put(fileName, cache);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, when no table exists yet, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(fileName);
            }
        }
        return cache;
    }

    /**
     * Asks the loader for another file with MERGE_AND_DELETE set, so the LOADED result goes
     * through mergeAndDelete instead of replacing the map. Files flagged "notfound_" by
     * markNotFound are skipped, and so is the current file. loadingFileName is left untouched, so
     * this load neither blocks nor is blocked by startLoader.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean notfound = false;
            if (fileName != null && fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(
                        AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
                if (preferences != null) {
                    notfound = preferences.getBoolean(
                            "notfound_" + fileName, false);
                }
            }
            if (!notfound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev603083.app835057.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev603083.app835057.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * When nothing is registered under the name, it creates and registers an empty map, then
     * starts a load; the LOADED broadcast calls back here and finds that map. Otherwise it adopts
     * the registered map and re-attaches this service's listeners. With loadExisting, it also
     * merges the outgoing map's items into it. Example: the first switch to "a" yields an empty
     * map, starts a load of "a" and sets currentFileName to "a" before any data arrives.
     */
    private void switchCache(String fileName, boolean loadExisting) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cache.statusListener = statusListener;
            putCache(fileName, cache);
            startLoader(fileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // The identity check stops a map from merging into itself when the registered map is
            // already the active one.
            if (loadExisting && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFileName = fileName;
    }

    /**
     * An empty name or the current name does nothing. With no current file yet, the items gathered
     * so far are carried into the new file by merging. Otherwise the outgoing map is registered
     * and saved under its old name, then the switch happens without merging.
     */
    public final void setCurrentCache(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                putCache(currentFileName, cache);
                // This must run before switchCache, because saveCache reads the cache field, which
                // still holds the outgoing map here.
                saveCache(currentFileName);
            }
            // Also reached when no map is active. In that case there is nothing to save, and a
            // fresh or registered map is adopted.
            switchCache(fileName, false);
        }
    }

    /**
     * Handles the updater's results for downloads recorded into a cache file other than the
     * current one. SAVED fires the autoplay intent if requested, then broadcasts DOWNLOADED.
     * CANCELLED and ERROR only clear the in-flight bookkeeping. A cancelled PendingIntent is
     * ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev603083.app835057.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.mivorio.dev603083.app835057.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra(
                            "com.mivorio.dev603083.app835057.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra(
                            "com.mivorio.dev603083.app835057.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.mivorio.dev603083.app835057.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The isDownloading check ensures finishDownload decrements the foreground
                    // count only for a download this service is still tracking. An untracked URI
                    // just gets the DOWNLOADED broadcast.
                    if (isDownloading(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Each downloader outcome is acted on only if the broadcast names the current cache file or
     * the active map already contains the URI. The separate if blocks test mutually exclusive
     * actions, so only one runs per intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFile = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = cacheFile != null && cacheFile.equals(currentFileName);
            if ("com.mivorio.dev603083.app835057.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.mivorio.dev603083.app835057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The pending set ignores duplicates, so a DOWNLOADING report for a URI
                    // already added by downloadFileWithOptions leaves it unchanged.
                    if (isCurrentFile || cache.contains(fromUri)) {
                        final String filePath = intent.getStringExtra(
                                "com.mivorio.dev603083.app835057.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, filePath);
                    }
                }
            }
            if ("com.mivorio.dev603083.app835057.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.mivorio.dev603083.app835057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        final String filePath = intent.getStringExtra(
                                "com.mivorio.dev603083.app835057.extra.TO_PATH");
                        // This will make keepFile true.
                        cache.setKeepFile(fromUri, true);
                        // Marking DOWNLOADED fires statusListener, which stamps lastChangeTime so
                        // the later save includes this item.
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(
                                "com.mivorio.dev603083.app835057.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.mivorio.dev603083.app835057.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be decided before removePendingDownload, because removing the
                        // URI would make isDownloading false.
                        final boolean finishDownload = isCurrentFile || isDownloading(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, filePath);
                        if (finishDownload) {
                            finishDownload();
                        }
                    }
                    // Downloads for another cache file are recorded by the updater.
                    if (!isCurrentFile) {
                        // Runs whenever the cache file differs from the current one, null
                        // included, and even after the block above has run. startUpdater drops the
                        // request if the cache file, URI or path is null or empty.
                        final String filePath = intent.getStringExtra(
                                "com.mivorio.dev603083.app835057.extra.TO_PATH");
                        startUpdater(cacheFile, fromUri, filePath, intent);
                    }
                }
            }
            if ("com.mivorio.dev603083.app835057.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.mivorio.dev603083.app835057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        final long progressBytes = intent.getLongExtra(
                                "com.mivorio.dev603083.app835057.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra(
                                "com.mivorio.dev603083.app835057.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra(
                                "com.mivorio.dev603083.app835057.extra.TO_PATH");
                        String fileName = "";
                        if (toPath != null) {
                            fileName = getFileName(toPath);
                        }
                        // The builder is shared, so this text and bar persist into later builds
                        // until overwritten. The byte counts are cast to int for setProgress(max,
                        // progress, false). Example: 300000 of 1200000 bytes fills a quarter of
                        // the bar. Posting under the foreground notification's id updates that
                        // notification in place.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev603083.app835057.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.mivorio.dev603083.app835057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // This cancellation broadcast carries the URI under FROM_URI.
                        // broadcastCancelled instead sends a cache file name under FILENAME, using
                        // the same action.
                        localBroadcastManager.sendBroadcast(new Intent("com.mivorio.dev603083.app835057.AudioCache.broadcast.CANCELLED")
                                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", fromUri));
                        if (isCurrentFile || isDownloading(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
            if ("com.mivorio.dev603083.app835057.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.mivorio.dev603083.app835057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the URI as the FILE
                        // extra. Without one, the generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isDownloading(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the name in savingFileName, so results for older or other saves are
     * ignored. Every outcome clears savingFileName so the next save can start, then starts any
     * pending load. Only SAVED stamps lastSaveTime, so after a cancelled or failed save the
     * changes stay pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev603083.app835057.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.mivorio.dev603083.app835057.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.mivorio.dev603083.app835057.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Returns false when nothing is in flight (the set is null) or the URI is null.
     */
    final boolean isDownloading(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * A plain download: it never overwrites a cached file and sends no autoplay PendingIntent.
     */
    public final boolean downloadFile(String fromUri, final boolean autoplay) {
        return downloadFileWithOptions(fromUri, false, autoplay, null);
    }

    /**
     * Created once and reused. Its setters change the shared builder, so the content text and
     * progress from earlier calls carry into later builds unless reset.
     */
    private NotificationCompat.Builder
    getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true if the URI is already in flight, if a recorded file still exists and overwrite
     * is off, or if a download was started. Returns false with no map, an empty URI, or no
     * connectivity. A recorded path whose file has disappeared falls through to a fresh download.
     */
    public final boolean downloadFileWithOptions(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!overwrite && cache.hasPath(fromUri)) {
                    String filePath = cache.getFilePath(fromUri);
                    final File file = new File(filePath);
                    if (file.exists()) {
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, filePath);
                        return true;
                    }
                }
                if (ConnectivityUtils.isConnected()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    // The directory is created before the file path is derived. The mkdirs result
                    // is ignored, so an existing directory is fine.
                    final String directory = cache.getDirectory();
                    final File dir = new File(directory);
                    dir.mkdirs();
                    String localFilePath = cache.createFilePath(fromUri);
                    cache.setFilePath(fromUri, localFilePath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev603083.app835057.extra.TO_PATH", cache.getFilePath(fromUri));
                    intent.putExtra("com.mivorio.dev603083.app835057.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev603083.app835057.extra.AUTOPLAY", autoplay);
                    // The current file name travels with the request and comes back in the
                    // downloader's broadcasts. There, FileDownloaderReceiver compares it with
                    // currentFileName to decide between updating the active map and handing the
                    // result to the updater.
                    intent.putExtra("com.mivorio.dev603083.app835057.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.mivorio.dev603083.app835057.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.mivorio.dev603083.app835057.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite. The overwrite parameter only
                    // affects the cache check above.
                    intent.putExtra("com.mivorio.dev603083.app835057.extra.OVERWRITE", false);
                    ArrayList<String> array = new ArrayList<>();
                    array.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev603083.app835057.extra.UNACCEPTABLE_MIME_TYPES", array);
                    // The service enters the foreground before the downloader starts. The URI is
                    // added to the pending set right after, so isDownloading is true before any
                    // downloader broadcast arrives.
                    startDownloadForeground(getNotificationBuilder().setContentText("").build());
                    startService(intent);
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A cancel request is sent only while the item is QUEUED or DOWNLOADING. Cleanup happens
     * later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                final CacheItem.CacheState cacheState = cache.getStatus(fromUri);
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev603083.app835057.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev603083.app835057.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev603083.app835057.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Needs a map, a non-empty URI, connectivity, and a recorded path for the URI. It returns true
     * as soon as a path is recorded, even if the path is empty, because deletion finishes later in
     * DeleteTask. On success, the callback clears keepFile, resets the status to READY and
     * broadcasts DELETED with the absolute path. A file that is already gone just gets its flags
     * reset, with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (ConnectivityUtils.isConnected()) {
                    if (cache.hasPath(fromUri)) {
                        final String filePath = cache.getFilePath(fromUri);
                        if (filePath != null && filePath.length() > 0) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            cache.setKeepFile(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, filePath);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                });
                                task.execute(filePath);
                            } else {
                                cache.setKeepFile(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Empty string when no map is active, as after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Falls back to CacheItem.empty() rather than null when no map is active.
     */
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Reports whether the map holds the URI, not whether a file exists on disk.
     */
    public final boolean isDownloaded(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    public final boolean isAvailable(String fromUri) {
        if (cache != null) {
            return cache.hasPath(fromUri);
        }
        return false;
    }

    public final void setKeepFile(String fromUri, boolean keepFile) {
        if (cache != null) {
            cache.setKeepFile(fromUri, keepFile);
        }
    }

    /**
     * Returns -1 when no map is active.
     */
    @Override
    public final int getPosition(String fromUri) {
        int position = -1;
        if (cache != null) {
            position = cache.getPosition(fromUri);
        }
        return position;
    }

    public final void setPosition(String fromUri, int position) {
        if (cache != null) {
            cache.setPosition(fromUri, position);
        }
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cache != null) {
            status = cache.getStatus(fromUri);
        }
        return status;
    }

    public final void setStatus(String fromUri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(fromUri, state);
        }
    }

    public final void setPositionAndStatus(String fromUri, int position, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setPositionAndStatus(fromUri, position, state);
        }
    }

    public final String getFilePath(String fromUri) {
        String filePath = "";
        if (cache != null) {
            filePath = cache.getFilePath(fromUri);
        }
        return filePath;
    }

    public final String getRelativePath(String fromUri) {
        String relativePath = "";
        if (cache != null) {
            relativePath = cache.getRelativePath(fromUri);
        }
        return relativePath;
    }

    /**
     * Creates the set lazily, because removePendingDownload nulls it whenever it empties.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * The local cache shadows the field, which is reached as this.cache. The other file's loaded
     * map absorbs the current items and is re-registered under currentFileName, so the current
     * file now holds the union. The other file's stored copy is deleted from app-private storage,
     * flagged not-found so loadAndMerge will not ask again, and removed from the table. Returns
     * false for an empty name, the current name, or a name with no registered map.
     */
    private boolean mergeAndDelete(String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(currentFileName)) {
                AudioCacheMap cache = getCache(fileName);
                if (cache != null) {
                    cache.deleteListener = deleteListener;
                    cache.statusListener = statusListener;
                    if (cache != this.cache && this.cache != null) {
                        cache.mergeFrom(this.cache);
                    }
                    this.cache = cache;
                    putCache(currentFileName, this.cache);
                    File file = getFileStreamPath(fileName);
                    final String filePath = file.getAbsolutePath();
                    if (file.exists()) {
                        DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                            }
                        });
                        // The deletion result is not checked. The not-found flag is set either
                        // way.
                        task.execute(filePath);
                    }
                    markNotFound(this, fileName);
                    if (fileName != null && fileName.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(fileName);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * A plain LOADED result is used only if its file is still current; switchCache then adopts the
     * loaded map and merges in what was gathered meanwhile. A merge-mode LOADED result goes to
     * mergeAndDelete. Merge-mode FILE_NOT_FOUND only flags the file, and merge-mode ERROR is
     * dropped without a broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev603083.app835057.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    final boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev603083.app835057.extra.MERGE_AND_DELETE", false);
                    if (mergeDelete) {
                        if (mergeAndDelete(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else  {
                        // If the user switched files while this load was running, the result is
                        // ignored.
                        if (fileName.equals(currentFileName)) {
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILENAME");
                final boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev603083.app835057.extra.MERGE_AND_DELETE", false);
                if (mergeDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILENAME");
                final boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev603083.app835057.extra.MERGE_AND_DELETE", false);
                if (!mergeDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Every AudioCache event goes through the local manager with CATEGORY_DEFAULT, so only
     * in-process receivers registered with LocalBroadcastManager receive it.
     */
    void broadcastDownloading(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev603083.app835057.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev603083.app835057.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev603083.app835057.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app835057.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app835057.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app835057.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev603083.app835057.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage, but sends no message and an empty FILE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app835057.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass a URI as fileName, and it goes out under the FILE extra next to the message.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app835057.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev603083.app835057.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With a live instance, it saves directly. Otherwise it sends SAVE_CACHE with ONLY_IF_CHANGED
     * and no FILENAME, so the current file is used. A freshly created instance has both timestamps
     * at zero, so it finds nothing to save.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            final Intent saveIntent = new Intent(
                    "com.mivorio.dev603083.app835057.AudioCache.action.SAVE_CACHE",
                    null, context.getApplicationContext(),
                    AudioCacheService.class);
            saveIntent.putExtra("com.mivorio.dev603083.app835057.extra.ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }

    /**
     * Writes "notfound_" plus the name to the preferences named after this class, which
     * loadAndMerge reads. apply commits asynchronously. It is static and takes a Context so the
     * loader receiver can pass the outer service.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(
                            "notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private boolean hasPendingChanges() {
        // The comparison is strict, so a change stamped in the same millisecond as the last save
        // does not count as pending.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Drops the set once empty, which isDownloading treats as nothing in flight.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads raise the count to 2. The first finish leaves 1 and keeps the
     * foreground. The second reaches 0, which saves if changed and removes the notification. The
     * clamp keeps extra calls from driving the count negative.
     */
    private void finishDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * All three strings are required. Every extra from the downloader's broadcast, such as
     * AUTOPLAY and AUTOPLAY_INTENT, is copied first, then the three keys are written over it. The
     * updater's SAVED broadcast later supplies KEY, PATH and AUTOPLAY to
     * AudioCacheUpdaterReceiver.
     */
    private void startUpdater(String fileName, String fromUri, String toPath, Intent intent) {
        if (fileName == null || fileName.isEmpty()) {
            return;
        } else if (fromUri == null || fromUri.isEmpty()) {
            return;
        } else if (toPath == null || toPath.isEmpty()) {
            return;
        } else {
            final Intent updateIntent = new Intent(
                    "com.mivorio.dev603083.app835057.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(),
                    AudioCacheUpdater.class);
            if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("com.mivorio.dev603083.app835057.extra.AUDIO_CACHE_FILENAME", fileName);
            updateIntent.putExtra("com.mivorio.dev603083.app835057.extra.KEY", fromUri);
            updateIntent.putExtra("com.mivorio.dev603083.app835057.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Tries '/' first and falls back to '\\' only if there is no slash. Example:
     * "/data/music/song.mp3" gives "song.mp3", and a string with no separator is returned
     * unchanged.
     */
    private static String getFileName(String filePath) {
        if (filePath == null) {
            return "";
        }
        int startIndex = filePath.lastIndexOf('/');
        if (startIndex < 0) {
            startIndex = filePath.lastIndexOf('\\');
        }
        if (startIndex >= 0) {
            return filePath.substring(startIndex + 1);
        }
        return filePath;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again, instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Allow binding again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no helper result touches the state being torn down. The
     * save must run before the cache field is nulled, because startSaver needs a non-null map.
     * Detaching the listeners stops the handed-off map from calling back into this instance, and
     * nulling the field makes the accessors return their defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands in-process clients a binder wrapping this instance, so they can call its methods
        // directly.
        return new LocalBinder<>(this);
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }
}
