/*
 * Tracks audio downloads in an AudioCacheMap keyed by URI and drives separate services that
 * download files (FileDownloader) and load, save or update cache files (AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater). Requests come in through the bound AudioCacheManager
 * methods or as action intents to onStartCommand. download() queues the item, starts the
 * downloader and enters the foreground. The nested receivers take each helper's local broadcasts,
 * update the map, re-broadcast them under AudioCache actions, and leave the foreground once the
 * active-download count reaches zero, saving the current map first if it changed. The receivers
 * and public methods share currentFile, the savingFile/loadingFile/nextFile guards,
 * pendingDownloads, activeDownloads and the change/save timestamps. A static registry, cacheMaps,
 * lets other components reach a map by its cache file name.
 */
package com.mivorio.dev230101.app214346;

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

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Name of the cache file the in-memory cacheMap belongs to. Each download is tagged with it,
     * and the downloader receiver compares a result's tag against it to tell downloads for this
     * map from those for another cache file. openCache sets it, possibly to null or empty.
     */
    String currentFile = "";
    /**
     * Set in onCreate; every notify method and receiver sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Cache file a saver run is in progress for. startSaver skips a second request for the same
     * name, and the saver receiver ignores results whose name differs. It is reset to "" when a
     * result arrives and when the saver receiver is registered or unregistered.
     */
    private String savingFile;
    /**
     * When non-empty, names a cache file to load once the running save reports saved, cancelled or
     * error. It is cleared as soon as that file is handed to loadCache.
     */
    private String nextFile = "";
    /**
     * Cache file a loader run is in progress for. loadCache refuses a duplicate request, and the
     * loader receiver clears it on a normal load, a cancel, or a not-found or error result for
     * that name.
     */
    private String loadingFile;
    /**
     * Time of the last SAVED result for savingFile. hasPendingChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Bumped on every status change and after each load. Example: change at 1000 and save at 1500
     * means nothing is pending; a change at 2000 makes a save pending again.
     */
    private long lastChangeTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads this service put into the foreground. showForeground adds one per
     * started download, and each result handler takes one away. At zero the current map is saved
     * if it changed and the foreground notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Outside listener that internalStatusListener forwards each status change to; while null,
     * changes are only broadcast.
     */
    private StatusListener statusListener;
    /**
     * URIs whose downloads are in flight. It is created on first add and set back to null when the
     * last entry is removed, so isDownloading treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Static registry shared by every instance and by any code calling getCacheMap, keyed by cache
     * file name. It is created lazily in registerMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receives deletion results from the map. Success is re-broadcast as DELETED, and failure as
     * ERROR with a message that includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                notifyDeleted(key, path);
            } else {
                notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction with the default size and later replaced by openCache or by a merge
     * load. onDestroy sets it to null, which is why most delegating methods check it first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Used as the first constructor argument for every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one more active download and must be balanced by one decrement in a result
     * handler. Reusing the same notification id means there is one foreground notification however
     * many downloads run.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null map removes the entry, because ConcurrentHashMap
     * rejects null values. The second null check always passes once the lazy creation above has
     * run.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag written by markNotFound from the private "AudioCacheService" preferences
     * under "notfound_" plus the name. An empty name or an absent flag gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean is_not_found = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                is_not_found = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return is_not_found;
    }

    /**
     * The map is registered under the file name before the saver starts, so the saver service can
     * fetch it through getCacheMap. savingFile is set before starting the service so the duplicate
     * guard holds until the saver receiver clears it. A null or empty name or a null map does
     * nothing.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) {
            return;
        }

        if (filename.equals(savingFile)) {
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, map);
        saverIntent.putExtra("com.mivorio.dev230101.app214346.extra.FILENAME", filename);
        savingFile = filename;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Sets the "notfound_" flag for the name in the private preferences. apply() writes to disk in
     * the background, but the in-memory preferences change at once, so a following isNotFound call
     * already sees true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }

        prefsEditor.putBoolean("notfound_" + filename, true);

        prefsEditor.apply();
    }

    /**
     * Saves the current map under currentFile, but only when a change happened after the last
     * confirmed save. It runs when the last active download finishes and in onDestroy.
     */
    private void saveCurrent() {
        if (!hasPendingChanges()) {
            return;
        }

        startSaver(currentFile, cacheMap);
    }

    /**
     * Tells listeners that a download request was served from an existing cached file, giving the
     * URI and its local path.
     */
    private void notifyAlreadyCached(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214346.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Both timestamps start at 0, so this is false until the first status change or load bumps
     * lastChangeTime.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on the "audio_cache" channel that onCreate creates on Android O and later, then
     * reused. Every caller mutates this one builder, so a value one caller sets, such as the
     * progress bar, stays until another caller sets it again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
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
     * The set holds each URI once, so when a DOWNLOADING broadcast adds a URI that download()
     * already added, there is still one entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Saves the current map under the given name. A null or empty name, or a save already running
     * for that name, does nothing.
     */
    final void saveCache(String filenameOrNull) {
        startSaver(filenameOrNull, cacheMap);
    }

    /**
     * Progress and state setters pass straight to the map and do nothing after onDestroy has
     * cleared it.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (cacheMap == null) {
            return;
        }
        cacheMap.setProgress(key, progress);
    }

    @Override
    public final void setProgress(String key, int progress, CacheItem.Status status) {
        if (cacheMap == null) {
            return;
        }
        cacheMap.setProgress(key, progress, status);
    }

    @Override
    public final void setState(String key, CacheItem.Status status) {
        if (cacheMap == null) {
            return;
        }
        cacheMap.setState(key, status);
    }

    /**
     * Announces a finished download with the source URI and the local path it was written to.
     */
    final void notifyDownloaded(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214346.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * If no map is registered under the name, a fresh map is created, registered and filled by
     * starting the loader. Otherwise the registered map is reused: it gets this service's
     * listeners and, when doMerge is set, absorbs the current map unless both are the same
     * instance. currentFile is set last. With a null name, registration and loading are skipped,
     * and currentFile becomes null over an empty map.
     */
    final void openCache(String filenameOrNull, boolean doMerge) {
        int cacheSize = defaultCacheSize();

        AudioCacheMap newCacheMap = getCacheMap(filenameOrNull);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(cacheSize, deleteListener);
            cacheMap.statusListener = internalStatusListener;
            registerMap(filenameOrNull, cacheMap);
            loadCache(filenameOrNull);
        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = internalStatusListener;
            // The direction matters: the registered map takes in the entries of the map being
            // replaced, and the old instance is then dropped.
            if (doMerge && cacheMap != null) {
                if (newCacheMap != cacheMap) {
                    newCacheMap.merge(cacheMap);
                }
            }
            cacheMap = newCacheMap;
        }

        currentFile = filenameOrNull;
    }

    /**
     * Returns true when the URI is already in flight, when an existing file serves the request, or
     * when a downloader was started. It returns false for no map, an empty URI, or no
     * connectivity. A cached entry whose file is gone falls through and is downloaded again.
     */
    @Override
    public final boolean download(String uri, boolean overWrite, boolean autoPlay, PendingIntent optionalIntent) {
        if (isDownloading(uri)) {
            return true;
        }

        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }

        // Without overwrite, a cached entry is reused only if its file still exists. The item is
        // then marked READY and ALREADY_IN_CACHE is sent, with no network or foreground use.
        if (!overWrite) {
            if (cacheMap.isCached(uri)) {
                String path = cacheMap.getFilePath(uri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setState(uri, CacheItem.Status.READY);
                    notifyAlreadyCached(uri, path);
                    return true;
                }
            }
        }

        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }

        // Marking QUEUED fires the status listener, which broadcasts the change and makes a save
        // pending.
        cacheMap.setState(uri, CacheItem.Status.QUEUED);

        // Ensures the cache directory exists before the downloader writes into it. The mkdirs
        // result is not checked.
        new File(cacheMap.getCachePath()).mkdirs();

        // The new file name must be stored in the map before getFilePath is called below, so that
        // TO_PATH points at the new name.
        String filename = cacheMap.createFileName(uri);
        cacheMap.setFileName(uri, filename);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev230101.app214346.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.mivorio.dev230101.app214346.extra.TO_PATH", cacheMap.getFilePath(uri));
        downloadIntent.putExtra("com.mivorio.dev230101.app214346.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev230101.app214346.extra.AUTOPLAY", autoPlay);
        // Tags the download with the cache file that was current when it started. If currentFile
        // changes before the result arrives, the downloader receiver forwards the result to the
        // updater instead of treating it as current.
        downloadIntent.putExtra("com.mivorio.dev230101.app214346.extra.AUDIO_CACHE_FILENAME", currentFile);
        // Records when the request was built; the downloader's handling of this value is not part
        // of this service.
        downloadIntent.putExtra("com.mivorio.dev230101.app214346.extra.TIMESTAMP", System.currentTimeMillis());
        if (optionalIntent != null) {
            downloadIntent.putExtra("com.mivorio.dev230101.app214346.extra.AUTOPLAY_INTENT", optionalIntent);
        }
        downloadIntent.putExtra("com.mivorio.dev230101.app214346.extra.OVERWRITE", overWrite);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev230101.app214346.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        // Only a download that really starts enters the foreground, since only its result
        // handlers leave it again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Foreground and counter come first so the service is foreground before the downloader
        // runs. The URI is added to pendingDownloads afterwards, which is what makes a repeat call
        // return early.
        showForeground(notification);
        startService(downloadIntent);
        addPending(uri);

        return true;
    }

    /**
     * Returns an empty string instead of null when no map exists.
     */
    @Override
    public final String getCachePath() {
        return cacheMap != null ? cacheMap.getCachePath() : "";
    }

    /**
     * A null or empty name, or a load already running for that name, does nothing. Otherwise the
     * loader is started, and if the file was also the queued nextFile, that queue entry is cleared
     * because the load is now under way.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (filename.equals(loadingFile)) {
            return;
        }

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.mivorio.dev230101.app214346.extra.FILENAME", filename);
        loadingFile = filename;
        startService(loaderIntent);

        if (filename.equals(nextFile)) {
            nextFile = "";
        }
    }

    /**
     * Announces a removed cache file with its key and former path.
     */
    final void notifyDeleted(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214346.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sets or clears the cached flag of the entry for this URI; does nothing without a map.
     */
    @Override
    public final void setFlag(String uri, boolean on) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, on);
        }
    }

    /**
     * Generic error broadcast with an empty FILE extra and no message.
     */
    final void notifyError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214346.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.FILE", "");

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error broadcast that carries the affected key or file name and a readable message.
     */
    final void notifyErrorMessage(String filename, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214346.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.FILE", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isDownloading(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent to fire.
     */
    @Override
    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns false for no map, an empty key, no connectivity, or an entry not marked cached.
     * Otherwise it returns true right away, while the file is removed by FileDeleteTask. If the
     * file is already gone, the entry is simply reset to uncached and READY with no broadcast. An
     * empty stored path also returns true with no change.
     */
    @Override
    public final boolean delete(final String fileKey) {
        if (cacheMap == null || fileKey == null || fileKey.length() <= 0) {
            return false;
        }

        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }

        if (!cacheMap.isCached(fileKey)) {
            return false;
        }

        final String path = cacheMap.getFilePath(fileKey);
        if ((path != null) && (path.length() > 0)) {
            File file = new File(path);
            if (file.exists()) {
                // The callback reads the cacheMap field when the result arrives, not when the task
                // started, so the update lands on whichever map is current at that time.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            cacheMap.setCached(fileKey, false);
                            cacheMap.setState(fileKey, CacheItem.Status.READY);
                            notifyDeleted(fileKey, path);
                        } else {
                            notifyErrorMessage(fileKey, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });

                deleteTask.execute(path);
            } else {
                cacheMap.setCached(fileKey, false);
                cacheMap.setState(fileKey, CacheItem.Status.READY);
            }
        }

        return true;
    }

    /**
     * Without a map, read-only lookups return neutral values: an empty CacheItem, false, or "".
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap == null) {
            return CacheItem.empty();
        } else {
            return cacheMap.getItem(key);
        }
    }

    @Override
    public final boolean isTracked(String key) {
        if (cacheMap == null) {
            return false;
        } else {
            return cacheMap.isTracked(key);
        }
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap == null) {
            return false;
        } else {
            return cacheMap.isCached(key);
        }
    }

    @Override
    public final String getFilePath(String key) {
        if (cacheMap == null) {
            return "";
        } else {
            return cacheMap.getFilePath(key);
        }
    }

    @Override
    public final String getFileName(String key) {
        if (cacheMap == null) {
            return "";
        } else {
            return cacheMap.getFileName(key);
        }
    }

    /**
     * Announces that a cache file's map is now in effect, either opened as current or merged into
     * it.
     */
    final void notifyLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214346.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Announces that a save or load for the named cache file was cancelled.
     */
    final void notifyCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214346.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }



    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        ServiceBinder<AudioCacheService> cacheBinder = new ServiceBinder<>(this);
        return cacheBinder;
    }

    /**
     * Creates the notification channel that startForeground needs on Android O and later. It
     * ensures a usable map with the internal status listener attached, and registers each of the
     * four local receivers once. savingFile and loadingFile are reset to "" together with their
     * receivers, so the duplicate guards start clear.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no lights, vibration or badge, and secret on the lock screen,
            // keeps the download progress notification unobtrusive.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        int cacheSize = defaultCacheSize();

        // AudioCacheMap.EMPTY is treated like no map, so the service always starts with an
        // instance of its own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheSize, deleteListener);
        }

        // The map created at construction has no status listener until this point, so status
        // changes before onCreate would not be broadcast or bump lastChangeTime.
        cacheMap.statusListener = internalStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214346.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev230101.app214346.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev230101.app214346.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev230101.app214346.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app214346.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214346.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev230101.app214346.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app214346.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214346.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev230101.app214346.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev230101.app214346.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app214346.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214346.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev230101.app214346.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app214346.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * START and SET_ITEM are accepted but do nothing. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFile when no name is given. DOWNLOAD and DELETE read the URI from FROM_URI.
     * START_NOT_STICKY means the system does not restart the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev230101.app214346.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev230101.app214346.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // save. Example: change at 1000 and save at 2000 skips; change at 3000 saves.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev230101.app214346.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev230101.app214346.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }

            loadCache(filename);
        } else if (action.equals("com.mivorio.dev230101.app214346.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev230101.app214346.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FROM_URI");
            boolean overWrite = intent.getBooleanExtra("com.mivorio.dev230101.app214346.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev230101.app214346.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214346.extra.AUTOPLAY_INTENT");
            download(uri, overWrite, autoPlay, pendingIntent);
        } else if (action.equals("com.mivorio.dev230101.app214346.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FROM_URI");
            delete(key);
        }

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

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are removed first so no helper result reaches a half-destroyed service.
     * saveCurrent must run while cacheMap is still set, because startSaver reads it and registers
     * it in the static registry for the saver. The map's listeners are then detached so it no
     * longer calls back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Every action is acted on only when the download is tagged with currentFile or its URI is
     * tracked in the current map. A DOWNLOADED result tagged with another cache file is also
     * forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.AUDIO_CACHE_FILENAME");

            boolean onCurrent = false;

            if (audioCacheFileName != null && audioCacheFileName.equals(currentFile)) {
                onCurrent = true;
            }

            // Marks the item DOWNLOADING, records it as pending even when it was started
            // elsewhere, and re-broadcasts under the AudioCache action with the target path.
            if ("com.mivorio.dev230101.app214346.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (onCurrent || cacheMap.isTracked(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.TO_PATH");
                        cacheMap.setState(uri, CacheItem.Status.DOWNLOADING);

                        addPending(uri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev230101.app214346.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.TO_PATH", path);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.mivorio.dev230101.app214346.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (onCurrent || cacheMap.isTracked(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.TO_PATH");

                        // Marking the entry cached before its state changes means listeners
                        // reacting to DOWNLOADED already see it as cached.
                        cacheMap.setCached(uri, true);
                        cacheMap.setState(uri, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev230101.app214346.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent optionalIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214346.extra.AUTOPLAY_INTENT");
                            if (optionalIntent != null) {
                                try {
                                    optionalIntent.send();
                                } catch (PendingIntent.CanceledException cEx) {
                                    // non-recoverable
                                }
                            }
                        }

                        // Must be computed before the URI is removed from pendingDownloads, since
                        // isDownloading reads that set.
                        boolean stopForeground = onCurrent || isDownloading(uri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        notifyDownloaded(uri, path);

                        // Example: with two active downloads, this result leaves one and the
                        // notification stays; the next result brings the count to 0, which saves
                        // the map if it changed and removes the notification.
                        if (stopForeground) {
                            activeDownloads--;

                            // Clamping at 0 keeps the count from going negative when more results
                            // arrive than downloads this service started.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs independently of the branch above, so a result tagged with another
                    // cache file whose URI is also tracked here updates this map and is also
                    // forwarded.
                    if (!onCurrent) {
                        // The download belongs to another cache file; let the updater record it there
                        String path = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.TO_PATH");
                        // Forwarding needs a cache file name, URI and path that are all non-empty.
                        // All original extras are copied so the updater also gets AUTOPLAY and
                        // AUTOPLAY_INTENT, and these come back in its SAVED result.
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent intentService = new Intent("com.mivorio.dev230101.app214346.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                intentService.putExtras(intent.getExtras());
                            }
                            intentService.putExtra("com.mivorio.dev230101.app214346.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            intentService.putExtra("com.mivorio.dev230101.app214346.extra.KEY", uri);
                            intentService.putExtra("com.mivorio.dev230101.app214346.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentService);
                        }
                    }
                }
            }

            // Updates the shared foreground notification in place, because it posts under the same
            // id used by startForeground.
            if ("com.mivorio.dev230101.app214346.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (onCurrent || cacheMap.isTracked(uri)) {
                        long soFar = intent.getLongExtra("com.mivorio.dev230101.app214346.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev230101.app214346.extra.TOTAL_BYTES", 0);

                        String displayName = "";
                        String path = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.TO_PATH");
                        // The file name is taken after the last '/', or if there is none, after
                        // the last '\'. Example: "/data/cache/a1.mp3" gives "a1.mp3", and a path
                        // with no separator is shown whole.
                        if (path != null) {
                            displayName = path;
                            int endIndex = displayName.lastIndexOf('/');
                            if (endIndex < 0) endIndex = displayName.lastIndexOf('\\');
                            if (endIndex >= 0) displayName = displayName.substring(endIndex + 1);
                        }

                        // Both byte counts are narrowed to int for the progress bar, and a missing
                        // extra reads as 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) soFar, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // The state becomes CANCELLED. Only downloads on the current file, or still pending
            // here, release their foreground slot.
            if ("com.mivorio.dev230101.app214346.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (onCurrent || cacheMap.isTracked(uri)) {
                        cacheMap.setState(uri, CacheItem.Status.CANCELLED);

                        if (onCurrent || isDownloading(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // An error with a message is re-broadcast with that message but no FILE extra; without
            // one, the generic notifyError is sent.
            if ("com.mivorio.dev230101.app214346.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (onCurrent || cacheMap.isTracked(uri)) {
                        cacheMap.setState(uri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev230101.app214346.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.ERROR_MESSAGE", errorMessage);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            notifyError();
                        }

                        // Same release rule as for cancellation: only downloads on the current
                        // file or still pending lower the active count.
                        if (onCurrent || isDownloading(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are only handled for the name in savingFile. All three outcomes clear savingFile and
     * start a queued nextFile load. Only SAVED records lastSaveTime and re-broadcasts SAVED, so a
     * cancelled or failed save leaves the changes pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev230101.app214346.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev230101.app214346.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            }

            if ("com.mivorio.dev230101.app214346.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    notifyCancelled(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            }

            if ("com.mivorio.dev230101.app214346.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    notifyError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE folds another cache file's map into the current one and removes
     * that file. A plain LOADED for currentFile opens it as current. FILE_NOT_FOUND and ERROR
     * report failure only for the name in loadingFile, except that merge requests are handled
     * quietly.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev230101.app214346.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214346.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // Merge the loaded map into the current cache, then drop its file
                    boolean finishNow = false;

                    // Merging needs a map registered under the loaded name that is not the current
                    // file. Otherwise nothing happens and no LOADED broadcast is sent.
                    if (filename.length() > 0 && !filename.equals(currentFile)) {
                        AudioCacheMap loadedMap = getCacheMap(filename);
                        if (loadedMap != null) {
                            loadedMap.deleteListener = deleteListener;
                            loadedMap.statusListener = internalStatusListener;
                            if (loadedMap != cacheMap) {
                                if (cacheMap != null) {
                                    // The loaded map takes in the current entries and becomes
                                    // current. It is registered under currentFile, so later saves
                                    // of currentFile write the merged result.
                                    loadedMap.merge(cacheMap);
                                }
                            }
                            cacheMap = loadedMap;
                            registerMap(currentFile, cacheMap);

                            // The merged source file lives in the app's private files directory
                            // and is removed in the background; the delete result is ignored.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();

                            if (file.exists()){
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                    }
                                });

                                deleteTask.execute(path);
                            }

                            // Flagging the source as not found and dropping its registry entry
                            // means isNotFound reports true for it afterwards and getCacheMap
                            // returns null.
                            markNotFound(AudioCacheService.this, filename);

                            if (filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }

                            finishNow = true;
                        }
                    }

                    if (finishNow) {
                        // Bumping lastChangeTime makes the merged map count as unsaved, so the
                        // next saveCurrent or ONLY_IF_CHANGED save writes it.
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                    }
                } else {
                    boolean cacheLoaded = false;
                    // A plain load is applied only if its file is still current. openCache then
                    // picks up the map registered under that name and merges the in-memory entries
                    // into it.
                    if (filename.equals(currentFile)) {
                        openCache(filename, true);
                        if (filename.equals(nextFile)) {
                            nextFile = "";
                        }
                        cacheLoaded = true;
                    }

                    if (cacheLoaded) {
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                        loadingFile = "";
                    }
                }
            }

            if ("com.mivorio.dev230101.app214346.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    notifyCancelled(filename);
                    loadingFile = "";
                }
            }

            // For a merge request, a missing source file is only flagged as not found. For a
            // normal load, it is reported as a generic error if it matches loadingFile.
            if ("com.mivorio.dev230101.app214346.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214346.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }
            }

            // Loader errors during a merge are ignored; for a normal load they are reported only
            // when the name matches loadingFile.
            if ("com.mivorio.dev230101.app214346.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214346.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests forwarded from the downloader receiver. A URI
     * still pending here gets its pending entry and foreground slot released, and a SAVED result
     * is re-announced as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev230101.app214346.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.PATH");

                    // AUTOPLAY and AUTOPLAY_INTENT reach this result because all original download
                    // extras were copied into the forwarded request.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev230101.app214346.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent optionalIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214346.extra.AUTOPLAY_INTENT");
                        if (optionalIntent != null) {
                            try {
                                optionalIntent.send();
                            } catch (PendingIntent.CanceledException cEx) {
                                // non-recoverable
                            }
                        }
                    }

                    // Checked before the URI leaves pendingDownloads, because isDownloading reads
                    // that set; a result for a URI not pending here leaves activeDownloads
                    // unchanged.
                    boolean stopForeground = isDownloading(uri);
                    if (stopForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    notifyDownloaded(uri, path);

                    if (stopForeground) {
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Cancelled and failed updater requests only release the pending entry and foreground
            // slot; no AudioCache broadcast is sent for them.
            if ("com.mivorio.dev230101.app214346.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    if (isDownloading(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev230101.app214346.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    if (isDownloading(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to every map this service makes current. Each status change bumps lastChangeTime,
     * so a save becomes pending, and is broadcast as STATUS_CHANGE with the status name and the
     * key in FILE before being forwarded to statusListener.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev230101.app214346.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.FILE", key);

            broadcastManager.sendBroadcast(broadcastIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

}
