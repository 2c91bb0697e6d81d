/*
 * Handles a GCM intent on the IntentService worker thread and turns regular messages into a
 * status-bar notification. onHandleIntent reads the payload type from "key2" and the text from
 * "key", then decides from the type and HighTherePrefs.getShowNotifications() whether to call
 * sendNotification. Whatever the message type, it releases the wake lock through
 * GcmBroadcastReceiver.completeWakefulIntent at the end. sendNotification posts under the fixed
 * NOTIFICATION_ID and then calls broadcastMessageReceived to announce MESSAGE_RECEIVED.
 */
package com.solrelix.highthere.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.utils.HighTherePrefs;

public class GcmIntentService extends IntentService {
    /**
     * Fixed ID 1 for notify(); MyGcmListenerService uses 0, so the two services' notifications do
     * not replace each other.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    private static String TAG = "PUSH MESSAGE";

    public static String MESSAGE_RECEIVED = "MESSAGE_RECEIVED";
    /**
     * These type strings are compared with the "key2" value as exact text, brackets and quotes
     * included.
     */
    public static String HIGHTHERE_REQUEST = "[\"New HiThere\"]";
    public static String HIGHTHERE_MESSAGE = "[\"New Message\"]";
    public static String HIGHTHERE_ACCEPTED = "[\"HiThere Approved\"]";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.

        String messageType = gcm.getMessageType(intent);

        // A null or empty bundle skips all handling but still reaches completeWakefulIntent, so
        // the wake lock is released.
        if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
		/*
         * Filter messages based on message type: only regular GCM messages
		 * are handled, send errors and deleted messages are ignored.
		 */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // If it's a regular GCM message, do some work.
                String type = extras.getString("key2", "");
                String msg = extras.getString("key", "");
                // Because of the "" default, a missing "key2" also lands here, and the
                // notification then carries an empty "GCM" extra.
                if (TextUtils.isEmpty(type)) {
                    Log.d("Received", "TYPE: null :(");
                    if(HighTherePrefs.getShowNotifications()){
                        sendNotification(msg, "");
                    }
                }else{
                    Log.d("Received", "TYPE: " + type);
                    if(HighTherePrefs.getShowNotifications()){
                        sendNotification(msg, type);
                    }else{
                        // With notifications turned off, only the chat-message type still
                        // notifies, matched ignoring case; any other type is dropped.
                        if(type.equalsIgnoreCase(HIGHTHERE_MESSAGE)) {
                            sendNotification(msg, type);
                        }
                    }
                }
               Log.d(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg, String type) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("GCM", type);
        // Tapping the notification opens ProfileActivity with the type in the "GCM" extra.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0
                /*request code*/, intent, 0/*flags*/);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)

                        .setContentTitle(getString(R.string.app_name))

                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))

                        .setContentText(msg)
                        .setSound(sound)
                        .setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);
        // Reusing NOTIFICATION_ID replaces this service's earlier notification instead of stacking
        // a new one.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        // Sent only after a notification is posted, so suppressed messages produce no
        // MESSAGE_RECEIVED broadcast.
        broadcastMessageReceived();
    }

    /**
     * Sends an action-only intent through Context.sendBroadcast rather than a local broadcast
     * manager, with no extras attached.
     */
    public void broadcastMessageReceived(){
        Intent intent = new Intent();
        intent.setAction(MESSAGE_RECEIVED);
        sendBroadcast(intent);
    }

}
