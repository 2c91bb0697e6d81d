/*
 * Stores and reads app settings and flags in one private SharedPreferences file, all through
 * static methods. Most keys get the current user's id appended, so each account on the device
 * keeps its own value; those methods read the id from UserHelper.getCurrentUser() and the context
 * from ApplicationData, so both must be ready before any call. Writes go through apply(), which
 * updates the in-memory values at once and saves to disk in the background. The geo location is
 * packed into one string, and a timestamp saved with it lets isGeoLocationExpired measure its age.
 */
package com.solrelix.highthere.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;

import java.util.Locale;

public class HighTherePrefs {

    public static final String TAG = "HIGH_THERE_PREFS";

    /**
     * Age and distance bounds for search, read by other code; no method here clamps against them.
     */
    public static final int MIN_SEARCH_AGE = 18;
    public static final int MAX_SEARCH_AGE = 99;
    public static final int MIN_SEARCH_DISTANCE = 1;
    public static final int MAX_SEARCH_DISTANCE = 700;
    public static final int MAX_SEARCH_VALUE = 60;
    /**
     * Stored by setSearchDistance in place of any distance above 500.
     */
    public static final int GLOBAL_SEARCH_DISTANCE = 10000;


    /**
     * Name of the single preferences file every method opens.
     */
    private static final String HIGH_THERE_PREFS = "HIGH_THERE_PREFS";
    // first connection request from a user
    private static final String FIRST_CONNECTION_KEY = "FIRST_CONNECTION_KEY_";
    /**
     * Used without a user id, so the last-open time is shared by every account on the device.
     */
    private static final String LAST_OPEN_KEY = "LAST_OPEN_KEY_KEY_";
    /**
     * Per-user marker that flips to false the first time setShowNotifications runs for that user.
     */
    private static final String FRESH_LAUNCH_KEY_ = "FRESH_LAUNCH_KEY_";
    private static final String SHOW_NOTIFICATIONS_KEY = "SHOW_NOTIFICATIONS_KEY_";
    private static final String SEARCH_DISTANCE_KEY = "SEARCH_DISTANCE_KEY_";
    /**
     * Not suffixed with a user id, so one flag covers all accounts.
     */
    private static final String PROFILE_CHANGED_KEY = "PROFILE_CHANGED_KEY";
    private static final String GEO_LOCATION = "GEO_LOCATION_KEY";
    /**
     * Holds the epoch millis of the latest setGeoLocation call for the user.
     */
    private static final String GEO_LOCATION_EXPIRED = "GEO_LOCATION_EXPIRED_KEY";
    private static final String MESSAGE_READ_KEY = "MESSAGE_READ_KEY";
    private static final String HIGHTHERE_ON_SEARCH = "HIGHTHERE_ON_SEARCH_";
    private static final String BYETHERE_ON_SEARCH = "BYETHERE_ON_SEARCH_";
    /**
     * No trailing underscore, so the id is appended directly; user 42 gives
     * "HIGHTHERE_ON_SEARCH_POSITION42".
     */
    private static final String HIGHTHERE_ON_SEARCH_POSITION = "HIGHTHERE_ON_SEARCH_POSITION";
    private static final String REFRESH_CONNECTIONS_ON_OPEN_CLOSE = "REFRESH_CONNECTIONS_ON_OPEN_CLOSE_";
    private static final String REFRESH_VIDEO_ON_STACK_ = "REFRESH_VIDEO_ON_STACK_";

    /**
     * Check-and-mark: returns true only when no flag exists yet for this userId and stores false
     * right away, so a later call for the same id returns false.
     */
    public static boolean isFirstConnectionRequest(Context context, long userId){
        boolean isFirst = true;
        SharedPreferences prefs = context.getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        // Default true means a missing key counts as the first request.
        isFirst = prefs.getBoolean(FIRST_CONNECTION_KEY + userId, true);
        if(isFirst) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(FIRST_CONNECTION_KEY + userId, false);
            editor.apply();
        }
        return  isFirst;
    }

    public static void setLastOpen(Context context, long lastOpen){
        // A null context is skipped without error; getLastOpen has no such check.
        if(context != null) {
            SharedPreferences prefs = context.getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(LAST_OPEN_KEY, lastOpen);
            editor.apply();
        }
    }

    public static long getLastOpen(Context context){
        SharedPreferences prefs = context.getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        // Returns 0 when nothing has been saved.
        return prefs.getLong(LAST_OPEN_KEY, 0);
    }

    /**
     * On the first call for a user, notifications are turned on whatever the arguments are. Later
     * calls write only when fromSwitch is true. Example: first call (false, true) stores true;
     * second call (false, true) stores false; a call (true, false) then changes nothing.
     */
    public static void setShowNotifications(boolean showNotifications, boolean fromSwitch){
        long uId = UserHelper.getCurrentUser().getId();
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        boolean freshLaunch = prefs.getBoolean(FRESH_LAUNCH_KEY_ + uId, true);
        if(freshLaunch){
            editor.putBoolean(FRESH_LAUNCH_KEY_ + uId, false);
            editor.putBoolean(SHOW_NOTIFICATIONS_KEY + uId, true);
            editor.apply();
        }else{
            if(fromSwitch){  //if the user activated the switch themselves
                editor.putBoolean(SHOW_NOTIFICATIONS_KEY + uId, showNotifications);
                editor.apply();
            }
        }
    }

    public static boolean getShowNotifications(){
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        long uId = UserHelper.getCurrentUser().getId();
        // Defaults to false, so it reports off until setShowNotifications has run for this user.
        return prefs.getBoolean(SHOW_NOTIFICATIONS_KEY + uId,false);
    }

    public static void setSearchDistance(int distance) {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long uId = UserHelper.getCurrentUser().getId();
        int value = distance;
        // Only values above 500 are replaced: 500 is stored as 500, 501 as 10000. Values below
        // MIN_SEARCH_DISTANCE, including zero or negatives, are stored unchanged.
        if(distance > 500){
            value = GLOBAL_SEARCH_DISTANCE;
        }
        editor.putInt(SEARCH_DISTANCE_KEY + uId, value);
        editor.apply();
    }

    // defaults to 150
    public static int getSearchDistance() {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        long uId = UserHelper.getCurrentUser().getId();
        // May return GLOBAL_SEARCH_DISTANCE when a distance above 500 was set.
        return prefs.getInt(SEARCH_DISTANCE_KEY + uId,150);
    }

    // By default we'll set the flag as changed for a new profile
    public static void setProfileChanged(boolean changed) {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Written without a user id, so a change by one account is seen by all.
        editor.putBoolean(PROFILE_CHANGED_KEY, changed);
        editor.apply();
    }

    public static boolean getProfileChanged() {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(PROFILE_CHANGED_KEY, true);
    }

    /**
     * The address must be non-null; only its three fields below are null-checked.
     */
    public static void setGeoLocation(Address address) {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Saved as "country|adminArea|locality" in that order. getGeoLocation splits on "|" by
        // position, so the order here must match it. A part the address lacks is saved empty.
        String geoStr = (address.getCountryName() == null ? "" : address.getCountryName()) + "|"
                + (address.getAdminArea() == null ? "" : address.getAdminArea()) + "|"
                + (address.getLocality() == null ? "" : address.getLocality());
        long uId = UserHelper.getCurrentUser().getId();
        editor.putString(GEO_LOCATION + uId, geoStr);
        // Saving the time together with the string lets isGeoLocationExpired count from this
        // write.
        editor.putLong(GEO_LOCATION_EXPIRED + uId, System.currentTimeMillis());
        editor.apply();
    }

    public static Address getGeoLocation() {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        long uId = UserHelper.getCurrentUser().getId();
        // Empty string when no location has been saved for this user.
        String geoStr = prefs.getString(GEO_LOCATION + uId, "");
        // Built with the device's default locale; only country, admin area and locality are
        // filled.
        Address address = new Address(Locale.getDefault());

        // A saved value always holds two "|" separators, so their absence means nothing was saved
        // and null is returned; callers must handle null.
        if(geoStr.contains("|")){
            // The -1 limit keeps trailing empty parts: "Spain|Madrid|" splits into three entries
            // with an empty locality, where the default split would give two and parts[2] would
            // throw. Empty parts come back as "" rather than null.
            String[] parts = geoStr.split("\\|", -1);
            address.setCountryName(parts[0]);
            address.setAdminArea(parts[1]);
            address.setLocality(parts[2]);
        }else{
            address = null;
        }
        return address;
    }

    public static boolean isGeoLocationExpired() {
        // we must check if the former date has been 24 hours prior
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        long uId = UserHelper.getCurrentUser().getId();
        // Default 0 makes elapsed roughly the whole epoch, so a never-saved location counts as
        // expired.
        long lastUpdate = prefs.getLong(GEO_LOCATION_EXPIRED + uId, 0);

        long now = System.currentTimeMillis();
        long elapsed = now - lastUpdate;

        // 24 * 60 * 60 * 1000 = 86,400,000 ms fits in an int. The check is strict, so exactly 24
        // hours is not yet expired, and a negative elapsed from a clock moved back also reports
        // not expired.
        if(elapsed > 24 * 60 * 60 * 1000){
            return  true;
        }
        return  false;
    }

    public static void setMessageRead(boolean messageRead) {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long uId = UserHelper.getCurrentUser().getId();
        // Per-user flag; getMessageRead returns false until it has been set.
        editor.putBoolean(MESSAGE_READ_KEY + uId, messageRead);
        editor.apply();
    }

    public static boolean getMessageRead() {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        long uId = UserHelper.getCurrentUser().getId();
        return prefs.getBoolean(MESSAGE_READ_KEY + uId, false);
    }

    public static void setHighThereOnDetail(boolean actionTaken) {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long uId = UserHelper.getCurrentUser().getId();
        // Written under the HIGHTHERE_ON_SEARCH key, which getHighThereOnDetail reads back with a
        // default of false.
        editor.putBoolean(HIGHTHERE_ON_SEARCH + uId, actionTaken);
        editor.apply();
    }

    public static boolean getHighThereOnDetail() {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        long uId = UserHelper.getCurrentUser().getId();
        return prefs.getBoolean(HIGHTHERE_ON_SEARCH + uId, false);
    }

    public static void setByeThereOnDetail(boolean actionTaken) {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long uId = UserHelper.getCurrentUser().getId();
        // Written under the BYETHERE_ON_SEARCH key, which getByeThereOnDetail reads back with a
        // default of false.
        editor.putBoolean(BYETHERE_ON_SEARCH + uId, actionTaken);
        editor.apply();
    }

    public static boolean getByeThereOnDetail() {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        long uId = UserHelper.getCurrentUser().getId();
        return prefs.getBoolean(BYETHERE_ON_SEARCH + uId, false);
    }

    public static void setHighThereOnSearchPosition(int position) {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long uId = UserHelper.getCurrentUser().getId();
        // Per-user int with no range check; any value is stored as given.
        editor.putInt(HIGHTHERE_ON_SEARCH_POSITION + uId, position);
        editor.apply();
    }

    public static int getHighThereOnSearchPosition() {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        long uId = UserHelper.getCurrentUser().getId();
        // Default 0, which cannot be told apart from a stored position of 0.
        return prefs.getInt(HIGHTHERE_ON_SEARCH_POSITION + uId, 0);
    }

    public static void setRefreshFromOpening(boolean fromOpening) {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long uId = UserHelper.getCurrentUser().getId();
        // Per-user flag read by getRefreshFromOpening, which defaults to false when never written.
        editor.putBoolean(REFRESH_CONNECTIONS_ON_OPEN_CLOSE + uId, fromOpening);
        editor.apply();
    }

    public static boolean getRefreshFromOpening(){
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        long uId = UserHelper.getCurrentUser().getId();
        return prefs.getBoolean(REFRESH_CONNECTIONS_ON_OPEN_CLOSE + uId, false);
    }

    public static void setVideoOnStack(boolean videoOnStack) {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long uId = UserHelper.getCurrentUser().getId();
        // Stored under the REFRESH_VIDEO_ON_STACK_ key plus user id; getVideoOnStack defaults to
        // false.
        editor.putBoolean(REFRESH_VIDEO_ON_STACK_ + uId, videoOnStack);
        editor.apply();
    }

    public static boolean getVideoOnStack() {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(HIGH_THERE_PREFS, Context.MODE_PRIVATE);
        long uId = UserHelper.getCurrentUser().getId();
        return prefs.getBoolean(REFRESH_VIDEO_ON_STACK_ + uId, false);
    }


}
