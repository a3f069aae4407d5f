package com.mivorio.dev230101.app214346;

/**
 * Whether an AudioService holds the audio focus.
 */
public enum FocusState {
    Focused,
    NoFocus
}
