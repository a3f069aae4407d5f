package com.mivorio.dev230101.app214346;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the app's activities by their class names.
 */
public final class Navigator
{
    private Navigator()
    {
    }

    /**
     * Starts the activity of this package whose class name (without the package) is className.
     */
    public static void navigateTo(Activity activity, String className)
    {
        Intent intent = new Intent();
        intent.setClassName(activity, activity.getPackageName() + "." + className);
        activity.startActivity(intent);
    }
}
