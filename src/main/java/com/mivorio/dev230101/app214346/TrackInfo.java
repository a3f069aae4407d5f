package com.mivorio.dev230101.app214346;

/**
 * What a track info fetch found: the song title, and for a SHOUTcast stream its status and
 * listener figures. empty() is the one instance that stands for "nothing found".
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo("");

    /**
     * 0 when the stream is offline, 1 when it is online.
     */
    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbps.
     */
    public int bitrate;

    private final String songTitle;

    public TrackInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The song title; never null, "" when none is known.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
