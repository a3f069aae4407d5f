package com.mivorio.dev230101.app214346;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev230101.app214346.databinding.DashboardItemBinding;

/**
 * The cards of a dashboard: one per entry of the dashboard's class names, filled by its
 * ItemBindingUtils. The card image keeps the width:height ratio given (e.g. "3:1"). A tap locks
 * ItemClickState and reports the card to the listener; taps while it is locked are dropped.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder>
{
    private final Context context;
    private final ItemClickListener listener;
    private final DashboardCallback callback;
    private final String[] classNames;
    private final int ratioWidth;
    private final int ratioHeight;

    public <T extends ItemClickListener & DashboardCallback> DashboardAdapter(Context context,
            T dashboard, String ratio)
    {
        this.context = context;
        this.listener = dashboard;
        this.callback = dashboard;
        this.classNames = dashboard.getClassNamesArray(context);
        String[] parts = ratio.split(":");
        this.ratioWidth = Integer.parseInt(parts[0]);
        this.ratioHeight = Integer.parseInt(parts[1]);
    }

    @Override
    public int getItemCount()
    {
        return classNames.length;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        DashboardItemBinding binding = DashboardItemBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false);
        final ItemViewHolder holder = new ItemViewHolder(binding);

        // The image's height is its column's width times the ratio; the parent is the dashboard's
        // grid, measured by the time it asks for cards.
        GridLayoutManager grid = (GridLayoutManager) ((RecyclerView) parent).getLayoutManager();
        ViewGroup.MarginLayoutParams cardParams =
                (ViewGroup.MarginLayoutParams) binding.getRoot().getLayoutParams();
        int width = (grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight()) / grid.getSpanCount()
                - cardParams.leftMargin - cardParams.rightMargin;
        binding.itemImage.getLayoutParams().height = width * ratioHeight / ratioWidth;

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (ItemClickState.clickLocked || holder.getAdapterPosition() == RecyclerView.NO_POSITION)
                {
                    return;
                }
                ItemClickState.clickLocked = true;
                ItemClickState.clickCount++;
                listener.onItemClick(v, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position)
    {
        callback.getItemBindingUtils().bind(context, holder.binding, position);
    }
}
