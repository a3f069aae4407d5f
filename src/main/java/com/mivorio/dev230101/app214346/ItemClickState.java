package com.mivorio.dev230101.app214346;

/**
 * The dashboard's tap guard: the adapter locks it on a tap, and the dashboard clears it once it has
 * navigated, so a second tap on the way does not open a second activity.
 */
public final class ItemClickState
{
    public static boolean clickLocked;

    public static int clickCount;

    private ItemClickState()
    {
    }
}
