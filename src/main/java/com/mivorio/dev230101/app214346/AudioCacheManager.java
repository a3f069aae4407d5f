package com.mivorio.dev230101.app214346;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients: downloads of remote sounds into the cache
 * folder, their deletion, and the state of each entry, by uri.
 */
public interface AudioCacheManager {
    void setProgress(String key, int progress);

    void setProgress(String key, int progress, CacheItem.Status status);

    void setState(String key, CacheItem.Status status);

    boolean download(String uri, boolean overWrite, boolean autoPlay, PendingIntent optionalIntent);

    boolean download(String uri);

    String getCachePath();

    void setFlag(String uri, boolean on);

    boolean delete(String fileKey);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFileName(String key);
}
