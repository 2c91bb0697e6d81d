package com.solrelix.highthere.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags kept for the analytics events.
 */
public class AnalyticsPrefs {

    private static final String ANALYTICS_PREFS = "ANALYTICS_PREFS";
    private static final String OPENED_BEFORE = "OPENED_BEFORE";

    /**
     * True only the first time the app is opened on this device.
     */
    public static boolean isFirstTimeOpen(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ANALYTICS_PREFS, Context.MODE_PRIVATE);
        boolean first = !prefs.getBoolean(OPENED_BEFORE, false);
        if (first) {
            prefs.edit().putBoolean(OPENED_BEFORE, true).apply();
        }
        return first;
    }
}
