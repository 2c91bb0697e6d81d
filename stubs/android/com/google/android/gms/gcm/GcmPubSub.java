// Stand-in for Google Play services GCM's GcmPubSub (not served by any registry here): subscribe()
// records the topic subscription (topic -> token) in the app's SharedPreferences. No network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.regex.Pattern;

public class GcmPubSub {

    private static final String PREFS = "com.google.android.gms.gcm.pubsub";
    private static final Pattern TOPIC = Pattern.compile("/topics/[a-zA-Z0-9-_.~%]{1,900}");

    private final SharedPreferences mPrefs;

    private GcmPubSub(Context context) {
        Context app = context.getApplicationContext();
        mPrefs = (app != null ? app : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    /** Subscribes the holder of registrationToken to topic ("/topics/name"). */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (TextUtils.isEmpty(registrationToken)) {
            throw new IllegalArgumentException("Invalid registration token: " + registrationToken);
        }
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        if (!mPrefs.edit().putString(topic, registrationToken).commit()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
    }
}
