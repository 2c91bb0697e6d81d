package com.solrelix.highthere.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class GCMPrefs {

    public static final String TAG = "GCM";
    private static final String APP_VERSION_KEY = "APP_VERSION";
    private static final String REG_ID_KEY = "REG_ID";
    private static final String SERVER_KEY = "SERVER_KEY";
    public static final String REFRESH_REQUEST = "REFRESH_REQUEST";
    public static final String REFRESH_BUDDIES = "REFRESH_BUDDIES";
    public static final String APPROVED_BY = "Connection Request approved by";
    public static final String MESSAGED_BY = "Connection Request approved by";
    public static final String REGISTER_COMPLETE = "REGISTER_COMPLETE";
    public static final String REFRESH_HOPPER = "REFRESH_HOPPER";
    public static final String CHAT_WITH = "CHAT_WITH";
    public static final String NONE = "CHAT_WITH_NONE";
    public static final String NEW_MESSAGE = "NEW_MESSAGE";
    private static final String GCM_PREFS = "GCM_PREFS";

    /**
     * Return the current GCM registration ID saved.
     * @return current registration ID.
     */
    public static String getRegistrationId() {
        SharedPreferences sharedPreferences = ApplicationData.getAppContext().getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
        String regId = sharedPreferences.getString(REG_ID_KEY, "");
        // Check if there is any saved ID, otherwise return empty.
        if (regId.isEmpty()) {
            Log.d(TAG, "Registration not found.");
            return "";
        }
        // Get the saved version code.
        int registeredVersion = sharedPreferences.getInt(APP_VERSION_KEY, Integer.MIN_VALUE);
        // Get the current version code.
        int currentVersion = Util.getAppVersion();
        // Check if the version has changed since the last time we saved the ID.
        if (registeredVersion != currentVersion) {
            Log.d(TAG, "App version changed.");
            return "";
        }
        return regId;
    }

    /**
     * Saves the registration ID.
     * @param regId the registration ID.
     */
    public static void saveRegistrationId(String regId) {
        int currentVersion = Util.getAppVersion();
        SharedPreferences sharedPreferences = ApplicationData.getAppContext().getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(APP_VERSION_KEY, currentVersion);
        editor.putString(REG_ID_KEY, regId);
        editor.commit();
    }

    /**
     * Saves whether the registration ID was correctly registered on the server.
     * @param registered true if it was registered.
     */
    public static void saveServerRegistrationId(boolean registered) {
        SharedPreferences sharedPreferences = ApplicationData.getAppContext().getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SERVER_KEY, registered);
        editor.commit();
    }


    /**
     *Returns if the user is registered in the server.
     * @return if the user is correctly registered in the server.
     */
    public static boolean isServerRegistrationID() {
        SharedPreferences sharedPreferences = ApplicationData.getAppContext().getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
         return sharedPreferences.getBoolean(SERVER_KEY, false);
    }

    /**
     * Saves the name of the profile whose chat is currently open.
     * @param firstName the name.
     */
    public static void inChatWith(String firstName) {
        SharedPreferences sharedPreferences = ApplicationData.getAppContext().getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CHAT_WITH, firstName);
        editor.commit();
    }

    /**
     * Returns the name of the user we are chatting with.
     * @return the name or CHAT_WITH_NONE otherwise.
     */
    public static String getInChatWith() {
        SharedPreferences sharedPreferences = ApplicationData.getAppContext().getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
        return  sharedPreferences.getString(CHAT_WITH, NONE);
    }
}
