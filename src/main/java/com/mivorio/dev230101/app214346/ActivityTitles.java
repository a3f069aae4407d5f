package com.mivorio.dev230101.app214346;

import android.content.Context;

/**
 * The titles of the root dashboard's entries.
 */
public final class ActivityTitles
{
    private ActivityTitles()
    {
    }

    /**
     * The title of the entry at index, from activity_000_titles.
     */
    public static String getTitle(Context context, int index)
    {
        return context.getResources().getStringArray(R.array.activity_000_titles)[index];
    }
}
