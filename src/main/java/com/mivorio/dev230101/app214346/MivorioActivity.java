package com.mivorio.dev230101.app214346;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities. Sets the content through setContentView(), makes the layout's
 * toolbar the action bar, and shows the Up arrow when the parent dashboard is reachable; Up opens
 * the parent that the manifest names.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * The layout's toolbar (R.id.toolbar), or null when the layout has none.
     */
    protected Toolbar toolbar;

    /**
     * Whether the platform has activity transitions (API 21 and up).
     */
    protected boolean animateTransition = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Answers whether the app's theme is the named one. The app's theme name is a string resource.
     */
    public static class ThemeHelper
    {
        public boolean isTheme(Context context, String themeName)
        {
            return context.getString(R.string.app_theme_name).equals(themeName);
        }
    }

    /**
     * Answers whether an activity can go up to its parent: its class is one of the entries of its
     * getParentClassNamesArray() (class names without the package) and the app's theme is the
     * named one.
     */
    public static class ParentChecker
    {
        private final ThemeHelper themeHelper = new ThemeHelper();

        public boolean isReachable(MivorioActivity activity, String themeName)
        {
            String name = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            for (String className : activity.getParentClassNamesArray())
            {
                if (name.equals(prefix + className))
                {
                    return themeHelper.isTheme(activity, themeName);
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The entries (class names without the package) of the dashboards this activity is listed in.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * Whether the toolbar shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * Whether the toolbar is made the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the activity's layout, which holds the app bar with the toolbar.
     */
    protected abstract void setContentView();

    /**
     * Called with the toolbar's colours once they are known; nothing here reports them.
     */
    protected void onToolbarSwatchReady(int action, int lightAction)
    {
    }

    /**
     * Called when ads may be loaded late; ads are not part of this app.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled())
        {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable())
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Up: the support library finds the parent that the manifest names and calls this. The parent
     * is brought forward as NavUtils does where the platform has no navigateUpTo: started with
     * CLEAR_TOP, which finishes the activities above it, and this activity ends.
     */
    @Override
    public void supportNavigateUpTo(Intent upIntent)
    {
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(upIntent);
        finish();
    }

    /**
     * Sets the title that the toolbar shows.
     */
    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /**
     * Finishes a subclass's menu with the platform's answer for it; the inflater and the flag are
     * not read.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        return super.onCreateOptionsMenu(menu);
    }
}
