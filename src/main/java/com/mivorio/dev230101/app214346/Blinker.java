package com.mivorio.dev230101.app214346;

/**
 * Holds the step that makes a view blink: each run of the step flips the view between visible
 * and invisible.
 */
public class Blinker {

    final Runnable step;

    public Blinker(Runnable step) {
        this.step = step;
    }
}
