package com.mivorio.dev230101.app214346;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. The system treats two PendingIntents with the same
 * request code and equal intents as one, so each call gives a code not given before.
 */
public final class RequestCodes {

    /**
     * Starts from the clock, so a new process does not hand out the codes of PendingIntents that
     * an earlier process left behind.
     */
    private static final AtomicInteger last = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    /**
     * Returns a fresh request code each call.
     */
    public static int next() {
        return last.incrementAndGet();
    }
}
