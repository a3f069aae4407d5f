package com.mivorio.dev230101.app214346;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads attributes of another activity's theme.
 */
public final class AttrResolver
{
    private AttrResolver()
    {
    }

    /**
     * The theme that the manifest gives the activity of this package named className (without
     * the package); the application's theme when the activity names none.
     */
    public static Resources.Theme themeFor(Context context, String className)
    {
        ComponentName component = new ComponentName(context, context.getPackageName() + "." + className);
        int themeId;
        try
        {
            themeId = context.getPackageManager().getActivityInfo(component, 0).getThemeResource();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalArgumentException("No activity " + className + " in the manifest", e);
        }
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's value of the attribute as an int (for a reference, the resource id), or 0 when
     * the theme does not set it.
     */
    public static int getAttrInt(Resources.Theme theme, int attr)
    {
        TypedValue value = new TypedValue();
        if (theme.resolveAttribute(attr, value, false))
        {
            return value.data;
        }
        return 0;
    }
}
