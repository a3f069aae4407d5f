package com.mivorio.dev230101.app214346;

import android.media.MediaPlayer;

import java.util.EnumSet;

/**
 * The controls that the loaded sound allows on its MediaPlayer, beyond play, pause and stop.
 */
class MediaControls {

    /** What the player can be asked to do. */
    enum Capability {
        /** Move to another time in the sound; a live stream cannot. */
        SEEK_TO
    }

    private final MediaPlayer player;
    private final EnumSet<Capability> capabilities;

    MediaControls(MediaPlayer player, EnumSet<Capability> capabilities) {
        this.player = player;
        this.capabilities = capabilities;
    }

    boolean hasCapability(Capability capability) {
        return capabilities.contains(capability);
    }

    /**
     * Moves the player to the given time, in ms from the start of the sound.
     */
    void seekTo(int position) {
        player.seekTo(position);
    }
}
