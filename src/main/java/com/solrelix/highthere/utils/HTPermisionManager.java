/*
 * Wraps Android runtime permission checks and requests, and records in the "HIGHTHERE_PREFS"
 * shared preferences each permission that has been requested. hasPermission treats devices below
 * API 23 as already granted. The ask methods mark each permission first, then call
 * ActivityCompat.requestPermissions, and the answer arrives in the activity's
 * onRequestPermissionsResult with the given request code. shouldWeAsk returns true until
 * markAsAsked has stored false under that permission string.
 */
package com.solrelix.highthere.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.solrelix.highthere.R;

/**
 * Handles runtime permission requests and remembers which permissions
 * the user was already asked for.
 */
public class HTPermisionManager {
    /**
     * These request codes are returned in onRequestPermissionsResult so the activity can tell the
     * requests apart.
     */
    public static final int CAMERA_PERMISSION_REQUEST = 100;
    public static final int AUDIO_PERMISSION_REQUEST = 101;
    public static final int LOCATION_PERMISSION_REQUEST = 102;
    public static final int STORAGE_PERMISSION_REQUEST = 103;
    private static final String PREFS = "HIGHTHERE_PREFS";

    /**
     * Above LOLLIPOP_MR1 (API 22) means API 23 or later, where dangerous permissions must be
     * granted at runtime.
     */
    private boolean hasRuntimePermissions(){
        return(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    private int checkSelfPermission(String permission, Activity activity){
        return ContextCompat.checkSelfPermission(activity, permission);
    }

    public boolean hasPermission(String permission, Activity activity){
        // The || short-circuits, so on older devices checkSelfPermission is never called.
        return !hasRuntimePermissions() || (checkSelfPermission(permission, activity) == PackageManager.PERMISSION_GRANTED);
    }

    public void askForSinglePermission(Activity activity, String permission, int requestCode){

        //Mark that the user was asked
        markAsAsked(permission);

        String[] permissions = new String[] {permission};
        ActivityCompat.requestPermissions(activity,
                permissions,
                requestCode);
    }

    public void askForPermissions(Activity activity, String[] permissions, int requestCode){

        //Mark that the user was asked
        for (String perm : permissions){
            markAsAsked(perm);
        }

        ActivityCompat.requestPermissions(activity,
                permissions,
                requestCode);
    }

    public boolean shouldWeAsk(String permission){
        SharedPreferences sharedPreferences = ApplicationData.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The default of true means any permission never marked counts as not yet asked. The key
        // is the permission string itself.
        return sharedPreferences.getBoolean(permission, true);
    }

    public void markAsAsked(String permission){
        SharedPreferences sharedPreferences = ApplicationData.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(permission, false);
        // apply writes to disk in the background but updates the in-memory value at once, so
        // shouldWeAsk sees the change straight away.
        editor.apply();
    }

    private void testSequence(String p){
        if(!hasPermission(p, new Activity())){
            if(shouldWeAsk(p)){
                askForSinglePermission(new Activity(), p, 0);
            }else{
                DialogUtils.createNoPermissionDialog(new Activity(), R.string.storage_permission_unavaible);
            }
        }
    }

    /**
     * Pairs each constant with its Manifest permission string in perm, ready to pass to the
     * methods above.
     */
    public enum Permission{
        CAMERA(Manifest.permission.CAMERA),
        AUDIO(Manifest.permission.RECORD_AUDIO),
        READ_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE),
        WRITE_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        LOCATION(Manifest.permission.ACCESS_FINE_LOCATION);

        public String perm;

        private Permission(String perm){
            this.perm = perm;
        }
    }
}
