package com.mivorio.dev230101.app214346;

/**
 * How remote sounds are played. STREAM plays them straight from the network.
 */
public enum PlayMode {
    STREAM
}
