// Stand-in for Google Play services GCM's GcmListenerService (not served by any registry here):
// takes "com.google.android.c2dm.intent.RECEIVE" intents whose extras are the message data plus
// "from" (started by GcmReceiver), hands each to onMessageReceived(from, data) on a worker thread,
// in arrival order, releases GcmReceiver's wake lock and stops the service once the last one is done.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private ExecutorService mExecutor;

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(intent);
                } finally {
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                    // Stops only when no later start has arrived, i.e. when idle.
                    stopSelfResult(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        String type = intent.getStringExtra("message_type");
        if (type != null && !GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(type)) {
            return;  // deleted_messages / send_error: nothing to deliver
        }
        Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        String from = data.getString("from");
        data.remove("from");
        data.remove("message_type");
        onMessageReceived(from, data);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }
}
