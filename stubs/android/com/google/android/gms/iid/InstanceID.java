// Stand-in for Google Play services' InstanceID (not served by any registry here): hands out a
// registration token per (sender, scope), created once at random and kept in SharedPreferences
// until deleteToken removes it. A token handed out opens GCM delivery to it (GcmConnection); a
// deleted one closes it. GcmInitProvider opens the stored ones again when the app process starts.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.gcm.GcmConnection;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid";
    private static final String KEY_ID = "instance_id";
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Returns the token for authorizedEntity (the sender id) and scope, creating it on first use.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = tokenKey(authorizedEntity, scope);
        synchronized (LOCK) {
            String token = mPrefs.getString(key, null);
            if (token == null) {
                token = getId() + ":" + random(105);
                if (!mPrefs.edit().putString(key, token).commit()) {
                    throw new IOException("SERVICE_NOT_AVAILABLE");
                }
            }
            GcmConnection.open(mContext, authorizedEntity, token);
            return token;
        }
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        String key = tokenKey(authorizedEntity, scope);
        String token;
        synchronized (LOCK) {
            token = mPrefs.getString(key, null);
            if (!mPrefs.edit().remove(key).commit()) {
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }
        }
        if (token != null) {
            GcmConnection.close(token);
        }
    }

    /** Opens GCM delivery again for the tokens handed out before this app process started. */
    public static void reopenTokens(Context context) {
        InstanceID instanceID = getInstance(context);
        for (java.util.Map.Entry<String, ?> entry : instanceID.mPrefs.getAll().entrySet()) {
            String[] key = entry.getKey().split("\\|");
            if (key.length == 3 && key[0].equals("token")) {
                GcmConnection.open(instanceID.mContext, key[1], (String) entry.getValue());
            }
        }
    }

    /** The app instance's own id, the first part of every token it hands out. */
    private String getId() {
        synchronized (LOCK) {
            String id = mPrefs.getString(KEY_ID, null);
            if (id == null) {
                id = random(8);
                mPrefs.edit().putString(KEY_ID, id).commit();
            }
            return id;
        }
    }

    private static String tokenKey(String authorizedEntity, String scope) throws IOException {
        if (TextUtils.isEmpty(authorizedEntity) || TextUtils.isEmpty(scope)) {
            throw new IOException("INVALID_PARAMETERS");
        }
        return "token|" + authorizedEntity + "|" + scope;
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
