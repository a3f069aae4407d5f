package com.mivorio.dev230101.app214346;

/**
 * Told by an AudioCacheMap whenever the status of one of its entries changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
