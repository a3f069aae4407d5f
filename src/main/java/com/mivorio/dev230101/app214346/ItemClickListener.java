package com.mivorio.dev230101.app214346;

import android.view.View;

/**
 * Told when a dashboard card is tapped.
 */
public interface ItemClickListener
{
    void onItemClick(View v, ItemViewHolder holder);
}
