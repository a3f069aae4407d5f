package com.mivorio.dev230101.app214346;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps the application context for code that has no context of its
 * own, such as ConnectivityChecker.
 */
public class MivorioApplication extends Application {
    private static volatile Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /**
     * The application context, set when the app starts.
     */
    static Context getContext() {
        return appContext;
    }
}
