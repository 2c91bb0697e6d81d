package com.solrelix.highthere.utils;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the application context for the helpers that have no other.
 */
public class ApplicationData extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sContext;
    }
}
