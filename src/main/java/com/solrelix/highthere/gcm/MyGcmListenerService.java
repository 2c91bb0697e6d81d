/*
 * Receives GCM payloads through GcmListenerService and, for a signed-in user, maps each payload
 * type to a notification, a local broadcast that asks open screens to refresh, and the
 * refresh-from-opening flag. onMessageReceived reads the type from "key2" and the text from "key".
 * It returns without action when UserHelper has no current user or the session is empty, then
 * tests the type against each constant in turn; the constants all differ, so at most one branch
 * runs. sendNotification builds a high-priority notification that opens ProfileActivity with a
 * "GCM" extra naming the kind of push.
 */
package com.solrelix.highthere.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.GCMPrefs;
import com.solrelix.highthere.utils.HighTherePrefs;
import com.solrelix.highthere.utils.UserHelper;

import java.util.regex.Pattern;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * Fixed ID 0: each new notification from this service replaces the previous one.
     */
    public static final int NOTIFICATION_ID = 0;
    public static String HIGHTHERE_REQUEST = "[\"New HiThere\"]";
    public static String HIGHTHERE_MESSAGE = "[\"New Message\"]";
    /**
     * This text and HIGHTHERE_ACCEPTED_APPROVED both lead to the same handling below.
     */
    public static String HIGHTHERE_ACCEPTED = "[\"Connection Request Approved\"]";
    public static String HIGHTHERE_ACCEPTED_APPROVED = "[\"HiThere Approved\"]";
    public static String HOPPER_ON_STOP = "[\"Hopper On Stop\"]";
    public static String JOINT_COMMENT = "[\"New Joint Comment\"]";

    @Override
    public void onMessageReceived(String from, Bundle data) {


        // No defaults here, so a missing key gives null; the type checks guard with isEmpty, but
        // message can stay null.
        String type = data.getString("key2");
        String message = data.getString("key");

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Type: " + type);
        Log.d(TAG, "Message: " + message);
        Log.d(TAG, "Data: " + data.toString());

        User currentUser = UserHelper.getCurrentUser();
        if(currentUser != null && !TextUtils.isEmpty(currentUser.getSession())) {

            if (!TextUtils.isEmpty(type) && type.equals(HIGHTHERE_MESSAGE)) {

                // Whole-word match of the chat partner from GCMPrefs.getInChatWith():
                // Pattern.quote makes its text literal, and the lookarounds forbid a letter or
                // digit on either side. For example, with "Ann", the message "Ann sent you a
                // message" matches, but "Anna sent you a message" does not, because "a" follows.
                // On a match, the open chat is refreshed through NEW_MESSAGE instead of showing a
                // notification.
                if (message != null && Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(GCMPrefs.getInChatWith())
                        + "(?![\\p{L}\\p{N}])").matcher(message).find()) {
                    Intent refreshChat = new Intent(GCMPrefs.NEW_MESSAGE);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(refreshChat);

                } else if (message != null) {

                    if (HighTherePrefs.getShowNotifications()) {
                        sendNotification(message, "connection");
                    }
                    Intent refreshBuddies = new Intent(GCMPrefs.REFRESH_BUDDIES);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(refreshBuddies);
                }
                // Set even when message is null and neither branch above ran.
                HighTherePrefs.setRefreshFromOpening(true);
            }

            // Connection requests notify if enabled and send REFRESH_REQUEST.
            if (!TextUtils.isEmpty(type) && type.equals(HIGHTHERE_REQUEST)) {

                if (HighTherePrefs.getShowNotifications()) {
                    sendNotification(message, "connection");
                }
                Intent refreshRequest = new Intent(GCMPrefs.REFRESH_REQUEST);
                LocalBroadcastManager.getInstance(this).sendBroadcast(refreshRequest);
                HighTherePrefs.setRefreshFromOpening(true);
            }

            // Accepted connections send REFRESH_BUDDIES, as a chat message from someone outside
            // the open chat does.
            if (!TextUtils.isEmpty(type) && (type.equals(HIGHTHERE_ACCEPTED) || type.equals(HIGHTHERE_ACCEPTED_APPROVED))) {

                if (HighTherePrefs.getShowNotifications()) {
                    sendNotification(message, "connection");
                }
                Intent refreshBuddies = new Intent(GCMPrefs.REFRESH_BUDDIES);
                LocalBroadcastManager.getInstance(this).sendBroadcast(refreshBuddies);
                HighTherePrefs.setRefreshFromOpening(true);
            }

            // Refreshes the Hopper screen only, with no notification and no refresh-from-opening
            // flag.
            if (!TextUtils.isEmpty(type) && type.equals(HOPPER_ON_STOP)) {
                Intent refreshHopper = new Intent(GCMPrefs.REFRESH_HOPPER);
                LocalBroadcastManager.getInstance(this).sendBroadcast(refreshHopper);
            }

            // Joint comments only notify, tagged "joint_comment"; no broadcast is sent and the
            // refresh flag is left unchanged.
            if (!TextUtils.isEmpty(type) && type.equals(JOINT_COMMENT)) {
                if (HighTherePrefs.getShowNotifications()) {
                    sendNotification(message, "joint_comment");
                }
            }
        }
    }

    /**
     * extra becomes the "GCM" extra that ProfileActivity receives; the callers pass "connection"
     * or "joint_comment".
     */
    private void sendNotification(String message, String extra) {

        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("GCM", extra);
        // FLAG_ONE_SHOT lets the PendingIntent fire once; FLAG_UPDATE_CURRENT gives it this
        // push's extra; CLEAR_TOP closes activities above an existing ProfileActivity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // setLights blinks the LED 1000 ms on and 300 ms off; setAutoCancel dismisses the
        // notification once it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setLights(Color.argb(0, 127, 213, 242), 1000, 300)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(Color.argb(0, 31, 40, 81))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID /* ID of notification */, notificationBuilder.build());
    }
}
