package com.mivorio.dev230101.app214346;

import android.content.Context;
import android.databinding.ViewDataBinding;

/**
 * Fills a card's binding with the entry at a position of the dashboard.
 */
public interface ItemBindingUtils
{
    void bind(Context context, ViewDataBinding binding, int position);
}
