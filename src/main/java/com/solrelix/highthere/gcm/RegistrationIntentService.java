package com.solrelix.highthere.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonElement;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.utils.GCMPrefs;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fetches the GCM token, stores it, sends it to the API and subscribes to TOPICS.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG, "in the service");

        try {
            // Initially this call goes out to the network to retrieve the token, subsequent calls
            // are local.
            synchronized (TAG) {
                // The enclosing lock on TAG serializes token fetch, save and upload across
                // concurrent runs.
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                Log.i(TAG, "GCM Registration Token received");

                GCMPrefs.saveRegistrationId(token);

                // Returns before the server replies; its callback stores whether the generated
                // token has been sent to the server.
                sendRegistrationToServer(token);

                // Subscribe to topic channels
                subscribeTopics(token);
            }
        } catch (Exception e) {
            // Any failure in fetching the token or subscribing marks the token as not sent.
            Log.d(TAG, "Failed to complete token refresh", e);
            GCMPrefs.saveServerRegistrationId(false);
        }
        // Notify that registration has completed.
        Intent registrationComplete = new Intent(GCMPrefs.REGISTER_COMPLETE);
        // Sent on success and on failure alike.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }


    private void sendRegistrationToServer(String token) {
        ApiClient.getClient().sendRegId(token, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonObject, Response response ) {
                GCMPrefs.saveServerRegistrationId(true);
            }

            @Override
            public void failure(RetrofitError error) {
                GCMPrefs.saveServerRegistrationId(false);
            }
        });
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        // An IOException on one topic stops the loop and skips the remaining topics.
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
