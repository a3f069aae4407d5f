package com.mivorio.dev230101.app214346;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by extra.FILENAME from the app's private files, registers the map
 * it holds with AudioCacheService.registerMap under that name, and broadcasts
 * AudioCacheLoader.broadcast.LOADED, or FILE_NOT_FOUND, CANCELLED or ERROR. Each broadcast
 * carries extra.FILENAME and the extra.MERGE_AND_DELETE the request was given.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set when the service is destroyed; a load that ends after that is reported as CANCELLED and
     * not registered.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev230101.app214346.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214346.extra.MERGE_AND_DELETE", false);

        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename, AudioCacheService.defaultCacheSize());

            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214346.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
