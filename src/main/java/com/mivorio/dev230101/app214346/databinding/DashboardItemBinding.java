package com.mivorio.dev230101.app214346.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev230101.app214346.R;

/**
 * The binding of dashboard_item.xml, written as data binding would generate it: the card, its
 * image and its title.
 */
public class DashboardItemBinding extends ViewDataBinding
{
    public final CardView itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    private DashboardItemBinding(View root)
    {
        super(root);
        itemRoot = root.findViewById(R.id.itemRoot);
        itemImage = root.findViewById(R.id.itemImage);
        itemTitle = root.findViewById(R.id.itemTitle);
    }

    /**
     * Inflates dashboard_item.xml and binds its views.
     */
    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent)
    {
        return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
    }
}
