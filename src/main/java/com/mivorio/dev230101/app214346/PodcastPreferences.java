package com.mivorio.dev230101.app214346;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the playback settings from the app's default shared preferences.
 */
public final class PodcastPreferences {

    /**
     * The preference that holds the name of a PlayMode.
     */
    static final String PLAY_MODE = "play_mode";

    private PodcastPreferences() {
    }

    /**
     * Returns the saved play mode, or STREAM when none is saved.
     */
    public static PlayMode getPlayMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAY_MODE, PlayMode.STREAM.name());
        return PlayMode.valueOf(name);
    }
}
