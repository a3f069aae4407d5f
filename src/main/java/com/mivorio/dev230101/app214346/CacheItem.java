package com.mivorio.dev230101.app214346;

/**
 * One entry of an AudioCacheMap: the state of a remote sound, whether its file is downloaded,
 * the name of that file in the cache folder and the download progress.
 */
public class CacheItem {
    /**
     * Download states (NONE to ERROR) and the player states that the list mirrors for the current
     * track (PLAYING to PAUSED).
     */
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    public Status state = Status.NONE;
    public boolean downloaded;
    /**
     * The file name inside the cache folder (AudioCacheMap.getCachePath()); empty when none.
     */
    public String localFileName = "";
    public int progress;

    CacheItem() {
    }

    /**
     * A copy of other, so a caller can read it while the map changes.
     */
    CacheItem(CacheItem other) {
        state = other.state;
        downloaded = other.downloaded;
        localFileName = other.localFileName;
        progress = other.progress;
    }

    /**
     * A new item that stands for no entry: NONE, not downloaded, no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
