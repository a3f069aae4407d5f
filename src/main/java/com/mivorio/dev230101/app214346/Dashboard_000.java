/*
 * Configures the root dashboard screen: a grid of items whose targets come from the
 * activity_000_classes string array, with fixed layout, decoration, toolbar, ad and analytics
 * settings handed to DashboardActivity through overridden getters. A tap arrives through either
 * onItemClick overload and is checked against that array's bounds. The matching entry is passed to
 * Navigator.navigateTo. When animateTransition is set, the handler first tags the tapped card's
 * views with transition names built from the item id and pairs them with names chosen from the
 * target's app bar layout. The item binding helper lives in a static field, so every instance
 * shares one.
 */
package com.mivorio.dev230101.app214346;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev230101.app214346.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, DashboardCallback
{
    // this dashboard is the root dashboard
    private static final boolean rootDashboard = true;

    /**
     * Created lazily by getItemBindingUtils and, being static, shared by every instance of this
     * dashboard.
     */
    private static DashboardItemBindingUtils itemBindingUtils;


    private boolean animateItems = true;

    private boolean showToolbar = true;

    /**
     * Builds the launch intent; FLAG_ACTIVITY_CLEAR_TOP means that if this dashboard is already in
     * the task, the activities above it are cleared rather than another copy being stacked on top.
     */
    public static Intent createIntent(Context context)
    {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Static theme helper that isParentReachable would consult to test the current theme.
     */
    private static MivorioActivity.ThemeHelper helper = new MivorioActivity.ThemeHelper();


    /**
     * Walks the view tree depth-first, detaching each background drawable's callback, and removes
     * a group's children only after each child has been handled, so no drawable keeps a callback
     * into these views.
     */
    private void unbindDrawables(View view)
    {
        if (view != null)
        {
            if (view.getBackground() != null)
            {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup)
            {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    @Override
    protected DashboardAdapter createAdapter()
    {
        return new DashboardAdapter(this, this, "3:1");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId()
    {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled()
    {
        return false;
    }

    public DashboardItemBinding getBinding(ViewDataBinding binding)
    {
        return DashboardItemBinding.class.cast(binding);
    }

    @Override
    public String[] getClassNamesArray(Context ctx)
    {
        // The same string array is read by onItemClick, so an adapter position indexes straight
        // into it.
        return ctx.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected float getDecorationSize()
    {
        return 4;
    }

    @Override
    protected int getDecorationType()
    {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return true;
    }

    public Class<DashboardItemBinding> getItemBindingClass()
    {
        return DashboardItemBinding.class;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils()
    {
        // Created on the first call; later calls from any instance return the same object.
        if (Dashboard_000.itemBindingUtils == null)
        {
            Dashboard_000.itemBindingUtils = new DashboardItemBindingUtils();
        }
        return Dashboard_000.itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns()
    {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize()
    {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize()
    {
        return 0.0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape()
    {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait()
    {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize()
    {
        return 180.0f;
    }

    @Override
    protected int getLayoutMinSpans()
    {
        return 4;
    }

    @Override
    protected int getLayoutStyle()
    {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Same array as getClassNamesArray, read from this activity's own resources instead of a
        // passed context.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isHiddenActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Because rootDashboard is true the negation is false, so && short-circuits and this
        // returns false without consulting the theme helper.
        return !isRootDashboard() && Dashboard_000.helper.isTheme(this, "material");
    }

    @Override
    protected boolean isRootDashboard()
    {
        return Dashboard_000.rootDashboard;
    }

    @Override
    protected boolean isShareActionEnabled()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    /**
     * Negative positions and those at or beyond the end of the class array are ignored.
     */
    public void onItemClick(View v, int position, long id, ViewDataBinding binding)
    {
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);

        if (position >= 0 && position < classes.length)
        {
            // The string at the clicked position is both the navigation target and the key for
            // resolving that target's theme below.
            String url = classes[position];
            if (this.animateTransition)
            {
                // Reads the app_bar_layout layout declared by the target's theme. The switch turns
                // it into two flags, and any other value leaves both false, which is handled as a
                // standard app bar with an image.
                int resId = AttrResolver.getAttrInt(AttrResolver.themeFor(this, url), R.attr.app_bar_layout);
                boolean noImageInAppBar = false;
                boolean collapsingToolbar = false;
                switch (resId)
                {
                    case R.layout.collapsing_app_bar_with_image:
                        collapsingToolbar = true;
                        break;
                    case R.layout.collapsing_app_bar_no_image:
                        noImageInAppBar = true;
                        collapsingToolbar = true;
                        break;
                    case R.layout.standard_app_bar_no_image:
                        noImageInAppBar = true;
                        break;
                }

                DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
                CardView card = itemBinding.itemRoot;
                if (card != null)
                {
                    // Suffixing the item id gives each item's views distinct transition names,
                    // e.g. id 7 yields item_root_7 and item_image_7.
                    ViewCompat.setTransitionName(card, "item_root_" + id);
                }
                ImageView image = itemBinding.itemImage;
                if (image != null)
                {
                    ViewCompat.setTransitionName(image, "item_image_" + id);
                }
                View statusBar = findViewById(android.R.id.statusBarBackground);
                View navigationBar = findViewById(android.R.id.navigationBarBackground);

                // shared elements for the activity transition
                List<Pair<View, String>> participants = new ArrayList<>(8);
                if (image != null)
                {
                    Drawable image_drawable = image.getDrawable();
                    // A plain colour placeholder, or a target without an app bar image, pairs the
                    // thumbnail with the whole app bar; a real image pairs it with the target's
                    // activity_image view.
                    if ((image_drawable instanceof ColorDrawable) || noImageInAppBar)
                    {
                        participants.add(Pair.create(image, "app_bar_layout"));
                    }
                    else
                    {
                        participants.add(Pair.create(image, "activity_image"));
                    }
                }

                TextView title = itemBinding.itemTitle;
                if (title != null)
                {
                    ViewCompat.setTransitionName(title, "item_title_" + id);
                    // The title is paired with the collapsing toolbar when the target uses one,
                    // otherwise with its plain toolbar.
                    if (collapsingToolbar)
                    {
                        participants.add(Pair.create(title, "collapsing_toolbar"));
                    }
                    else
                    {
                        participants.add(Pair.create(title, "toolbar"));
                    }
                }
                // System bar backgrounds are paired under the platform's reserved transition
                // names, and this activity's toolbar is added last.
                participants.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                participants.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                participants.add(Pair.create(this.toolbar, "toolbar"));

                participants.toArray(new Pair[participants.size()]);
            }
            // Navigation runs whether or not a transition was prepared, and the static click state
            // is reset afterwards.
            Navigator.navigateTo(this, url);
            ItemClickState.clickLocked = false;
            ItemClickState.clickCount = 0;
        }
    }

    @Override
    public void onItemClick(View v, ItemViewHolder holder)
    {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder has no current
        // position, and the bounds check in the other overload then ignores the click.
        onItemClick(v, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.material_dashboard_vertical_main);
    }
}
