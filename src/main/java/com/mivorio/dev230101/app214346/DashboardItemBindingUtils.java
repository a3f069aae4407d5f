/*
 * Fills a dashboard card: its title comes from ActivityTitles for the position, and Glide loads
 * one shared drawable into the image of every card.
 */
package com.mivorio.dev230101.app214346;

import android.content.Context;
import android.databinding.ViewDataBinding;

import com.bumptech.glide.Glide;
import com.mivorio.dev230101.app214346.databinding.DashboardItemBinding;

/**
 * Fills a DashboardItemBinding: the entry's title from activity_000_titles, and the placeholder
 * art in the image.
 */
public class DashboardItemBindingUtils implements ItemBindingUtils
{
    @Override
    public void bind(Context context, ViewDataBinding binding, int position)
    {
        // Only a DashboardItemBinding, as DashboardAdapter inflates, passes this cast; any other
        // binding throws ClassCastException.
        DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
        itemBinding.itemTitle.setText(ActivityTitles.getTitle(context, position));
        Glide.with(context)
                .load(R.drawable.dashboard_item_image)
                .centerCrop()
                .into(itemBinding.itemImage);
    }
}
