package com.mivorio.dev230101.app214346;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the one AudioCacheService has open.
 * action.SET_DOWNLOADED marks extra.KEY downloaded, with the file at extra.PATH, in the cache file
 * extra.AUDIO_CACHE_FILENAME (its registered map, else the file, else a new map), saves that file
 * and broadcasts AudioCacheUpdater.broadcast.SAVED, or CANCELLED or ERROR, with the extras it was
 * given. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set when the service is destroyed; a request that has not begun by then is reported as
     * CANCELLED.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel "audio_cache" is the one AudioCacheService creates.
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.notification(this, R.string.audio_cache_updating));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev230101.app214346.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.PATH");

        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = readMap(filename);
                }

                // The map keeps the file's name; its folder is the cache folder.
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setState(key, CacheItem.Status.DOWNLOADED);

                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214346.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The map saved in the named file, or a new map when there is no such file.
     */
    private AudioCacheMap readMap(String filename) throws IOException {
        try {
            return AudioCacheMap.load(this, filename, AudioCacheService.defaultCacheSize());
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
    }
}
