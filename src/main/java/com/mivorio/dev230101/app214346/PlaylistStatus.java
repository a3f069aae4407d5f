package com.mivorio.dev230101.app214346;

/**
 * Where the playlist manager stands with the playlist: loading it from its file, expanding it from
 * the resource arrays or saving it. The manager keeps the name of the last one in its preferences
 * and sends it with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
