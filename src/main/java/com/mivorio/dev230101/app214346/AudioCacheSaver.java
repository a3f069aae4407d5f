package com.mivorio.dev230101.app214346;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCacheMap gives for extra.FILENAME to the app's private
 * file of that name, and broadcasts AudioCacheSaver.broadcast.SAVED, or CANCELLED or ERROR, with
 * extra.FILENAME. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set when the service is destroyed; a save that has not begun by then is reported as
     * CANCELLED.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel "audio_cache" is the one AudioCacheService creates.
        startForeground(R.id.audio_cache_saver_notification, notification(this, R.string.audio_cache_saving));
    }

    /**
     * The foreground notification of the cache's file services, titled with the string titleId.
     */
    static Notification notification(Context context, int titleId) {
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(titleId))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FILENAME");

        String result;
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (cancelled) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214346.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
