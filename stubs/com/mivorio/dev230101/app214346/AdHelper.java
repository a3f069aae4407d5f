/*
 * A stand-in: ads are not rebuilt in this project. This class keeps the two calls the activities
 * make and loads no ad; the ad layout stays as the layout declares it.
 */
package com.mivorio.dev230101.app214346;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ad loading, left out of this build: every call does nothing.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    /**
     * Would load a content ad into the layout; loads none.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
    }

    /**
     * Would forget the loaded ads; there are none.
     */
    public static void reset()
    {
    }
}
