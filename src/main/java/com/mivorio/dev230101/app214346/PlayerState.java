package com.mivorio.dev230101.app214346;

/**
 * Where an AudioService's player stands. Its name goes out in the STATE_CHANGED broadcast.
 */
public enum PlayerState {
    /** No sound is loaded. */
    Stopped,
    /** A sound is loaded and is being prepared; it starts once prepared. */
    Preparing,
    /** The loaded sound plays. */
    Playing,
    /** The loaded sound is held at its position. */
    Paused
}
