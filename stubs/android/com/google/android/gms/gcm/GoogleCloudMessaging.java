// Stand-in for Google Play services GCM's GoogleCloudMessaging (not served by any registry here):
// message-type constants, getMessageType(Intent), and register(), which returns this device's
// registration token from InstanceID. No network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** The "message_type" extra of a received GCM intent; a plain message when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent == null ? null : intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /** Registers for messages from the given senders and returns the registration token. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        return InstanceID.getInstance(mContext)
                .getToken(TextUtils.join(",", senderIds), INSTANCE_ID_SCOPE, null);
    }
}
