/*
 * Keeps a card's binding beside its root view, so DashboardAdapter's bind step can fill the card
 * through holder.binding.
 */
package com.mivorio.dev230101.app214346;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Holds a dashboard card and its binding.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder
{
    public final ViewDataBinding binding;

    public ItemViewHolder(ViewDataBinding binding)
    {
        super(binding.getRoot());
        this.binding = binding;
    }
}
