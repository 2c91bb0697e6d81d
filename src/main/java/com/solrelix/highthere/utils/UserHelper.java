/*
 * Keeps the signed-in user and related data in the shared preferences file as Gson JSON. The
 * current user is one JSON entry, deserialized on each getCurrentUser call, and its id keys the
 * connection list, so that list follows whichever user is stored at call time. clearCurrentUser
 * removes the stored user and then deletes the GCM instance-ID token on a background thread. A
 * separately saved user id backs getCurrentUserId when the stored user has id 0, and unread counts
 * are kept under device-wide keys.
 */
package com.solrelix.highthere.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.model.User;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UserHelper {

    /**
     * Same file name as JointHelper's PREFS, so both classes share one preferences file and their
     * keys must not collide.
     */
    private static final String PREFS = "HIGHTHERE_PREFS";
    private static final String CURRENT_USER = "HIGHTHERE_CURRENT_USER";
    private static final String CURRENT_USER_ID = "HIGHTHERE_CURRENT_USER_ID";
    /**
     * The current user's id is appended, giving one connection list per user.
     */
    private static final String CURRENT_CONNECTION = "HIGHTHERE_CURRENT_CONNECTION_";
    /**
     * HT_COUNTS and CONV_COUNTS are used as whole keys with no user id appended, so the counts are
     * device-wide.
     */
    public static final String HT_COUNTS = "HIGHTHERE_HT_COUNTS_";
    public static final String CONV_COUNTS = "HIGHTHERE_CONV_COUNTS_";


    /**
     * The whole user is serialized each time; commit writes to disk before returning, unlike
     * apply.
     */
    public static void saveCurrentUser(User user){
        Gson gson = new Gson();
        String jsonUser = gson.toJson(user);
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CURRENT_USER,jsonUser);
        editor.commit();
    }

    /**
     * Never returns null: with nothing stored, Gson yields null and a blank User is returned. Each
     * call builds a new object, so changes must be written back with saveCurrentUser, as
     * LocationTracker does.
     */
    public static User getCurrentUser(){

        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        String jsonUser = prefs.getString(CURRENT_USER,"");
        Gson gson = new Gson();
        User user = gson.fromJson(jsonUser, User.class);
        if (user == null){
            user = new User();
        }
        return user;
    }

    /**
     * With no entry for the current id an empty mutable list is returned; otherwise a new list is
     * parsed on every call.
     */
    public static List<User> getCurrentConnectionList(){

        long uId = getCurrentUser().getId();
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        String jsonUser = prefs.getString(CURRENT_CONNECTION+uId, "");
        List<User> userList;
        if(jsonUser.isEmpty()){
             userList = new ArrayList<>();
        }
        else{
            Gson gson = new Gson();
            Type listType = new TypeToken<List<User>>(){}.getType();
            userList = gson.fromJson(jsonUser, listType);
        }
        return userList;
    }

    /**
     * Replaces the whole list for the current user, committing synchronously.
     */
    public static void saveCurrentConnectionList(List<User> users) {

        Gson gson = new Gson();
        String jsonUser = gson.toJson(users);
        long uId = getCurrentUser().getId();
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CURRENT_CONNECTION+uId, jsonUser);
        editor.commit();
    }

    public static void clearCurrentConnectionList(){
        long uId = getCurrentUser().getId();
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(CURRENT_CONNECTION+uId);
        editor.commit();
    }

    public static void clearCurrentUser() {

        // Read before the entry is removed below so the Facebook id can still be logged; the log
        // line needs both the id and the token.
        User currentUser = getCurrentUser();

        if (currentUser != null) {
            if (currentUser.getFacebookId() != null && currentUser.getFb_token() != null) {
                Log.d("FbID", currentUser.getFacebookId());
            }
        }

        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the user entry is removed; the connection list, saved user id and counts stay in
        // the file.
        editor.remove(CURRENT_USER);
        editor.commit();

        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                InstanceID myInstanceID = InstanceID.getInstance(ApplicationData.getAppContext());
                try {
                    // deleteToken is a blocking network call, hence the worker thread; the stored
                    // registration id is reset to "" only when it succeeds, since an IOException
                    // skips that line.
                    myInstanceID.deleteToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                    GCMPrefs.saveRegistrationId("");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        workerThread.start();
    }

    /**
     * Written with apply, so the disk write is asynchronous though getCurrentUserId sees the value
     * at once.
     */
    public static void saveCurrentUserId(long userID) {
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(UserHelper.CURRENT_USER_ID, userID);
        editor.apply();
    }
    /**
     * Example: a stored user with id 42 gives 42; a stored user with id 0 and a saved id of 7
     * gives 7; with neither, 0.
     */
    public static long getCurrentUserId(){
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        long uId = getCurrentUser().getId();
        // The signed-in user's own id; the one saved from /v3/me comes later and may be an
        // earlier user's.
        return uId != 0 ? uId : prefs.getLong(UserHelper.CURRENT_USER_ID,0);

    }

    public static void saveUnreadHTCountUser(int htCount){
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(HT_COUNTS, htCount );
        editor.apply();
    }

    /**
     * Returns 0 until a count has been saved; the conversation count behaves the same way.
     */
    public static int getUnreadHTCountUser(){
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(HT_COUNTS,0);
    }

    public static void saveUnreadConvCountUser(int convCount){
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(CONV_COUNTS, convCount );
        editor.apply();
    }

    public static int getUnreadConvCountUser(){
        SharedPreferences prefs = ApplicationData.getAppContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(CONV_COUNTS,0);

    }


}
