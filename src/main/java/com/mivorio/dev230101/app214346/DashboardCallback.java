package com.mivorio.dev230101.app214346;

import android.content.Context;

/**
 * What a dashboard's adapter asks of its dashboard: the entries and how to fill their cards.
 */
public interface DashboardCallback
{
    /**
     * The dashboard's entries: activity class names without the package, one card each.
     */
    String[] getClassNamesArray(Context ctx);

    /**
     * Fills a card's binding with its entry.
     */
    ItemBindingUtils getItemBindingUtils();
}
