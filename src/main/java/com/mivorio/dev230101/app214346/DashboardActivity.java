package com.mivorio.dev230101.app214346;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Base of the dashboards: a grid of cards, one per activity the dashboard opens. The subclass
 * gives the number of columns and the adapter; its other hooks are declared for the subclasses
 * and have no job here.
 */
public abstract class DashboardActivity extends MivorioActivity
{
    protected RecyclerView recyclerView;

    /**
     * The adapter that fills the grid.
     */
    protected abstract DashboardAdapter createAdapter();

    /**
     * The number of columns of the grid.
     */
    protected abstract int getLayoutColumns();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        recyclerView = findViewById(R.id.dashboard_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, getLayoutColumns()));
        recyclerView.setAdapter(createAdapter());
    }
}
