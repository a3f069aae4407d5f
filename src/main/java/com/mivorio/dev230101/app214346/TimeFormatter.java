package com.mivorio.dev230101.app214346;

import java.util.Locale;

/**
 * Formats a playback position for the time view.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats ms milliseconds as "m:ss": whole minutes, then the seconds in two digits. For
     * example, 65000 gives "1:05" and 3725000 gives "62:05".
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
