// Stand-in for the connection Google Play services keeps to the GCM servers (not served by any
// registry here). While the app holds tokens from InstanceID, a background thread asks the GCM
// host (setting "highthere.gcm") every second for the messages queued for each token
// (GET <host>/receive?token=…, which hands each over once) and delivers each as GCM does: an
// ordered "com.google.android.c2dm.intent.RECEIVE" broadcast to the app's package, the message
// data as extras plus "from" (the sender id), one at a time, each once the app's receivers are
// done with the one before; GcmReceiver passes it to the app's listener service.
// A deleted token is dropped here and at the host (POST <host>/unregister?token=…).
package com.google.android.gms.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class GcmConnection {

    private static final long PERIOD = 1000;

    /** The app process the connection delivers to, and its tokens (token → sender id). */
    private static Context sApp;
    private static final Map<String, String> sTokens = new LinkedHashMap<>();
    private static Thread sThread;

    private GcmConnection() {
    }

    /** Starts delivering the messages sent to this token. */
    public static synchronized void open(Context context, String senderId, String token) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != sApp) {  // a new app process: the old one's tokens are gone with it
            sTokens.clear();
            sApp = app;
            sThread = null;
        }
        sTokens.put(token, senderId);
        if (sThread == null) {
            sThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    deliverAll();
                }
            }, "gcm-connection");
            sThread.setDaemon(true);
            sThread.start();
        }
    }

    /** Stops delivering to this token, and tells the GCM host it is no longer valid. */
    public static void close(String token) {
        synchronized (GcmConnection.class) {
            sTokens.remove(token);
        }
        try {
            request("POST", "/unregister?token=" + URLEncoder.encode(token, "UTF-8"));
        } catch (IOException e) {
            // the host forgets it on its own when it can't deliver
        }
    }

    private static void deliverAll() {
        while (true) {
            Map<String, String> tokens;
            Context app;
            synchronized (GcmConnection.class) {
                if (Thread.currentThread() != sThread || sTokens.isEmpty()) {
                    if (Thread.currentThread() == sThread) {
                        sThread = null;
                    }
                    return;
                }
                tokens = new LinkedHashMap<>(sTokens);
                app = sApp;
            }
            for (Map.Entry<String, String> token : tokens.entrySet()) {
                try {
                    JSONArray messages = new JSONArray(request("GET",
                            "/receive?token=" + URLEncoder.encode(token.getKey(), "UTF-8")));
                    for (int i = 0; i < messages.length(); i++) {
                        deliver(app, token.getValue(), messages.getJSONObject(i));
                    }
                } catch (Exception e) {
                    // offline or host down: try again next round, the host keeps the messages
                }
            }
            try {
                Thread.sleep(PERIOD);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void deliver(Context app, String senderId, JSONObject data) throws Exception {
        Intent intent = new Intent(GcmListenerService.ACTION_RECEIVE);
        intent.setPackage(app.getPackageName());
        intent.addCategory(app.getPackageName());
        intent.putExtra("from", senderId);
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, data.getString(key));
        }
        final CountDownLatch done = new CountDownLatch(1);
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                done.countDown();
            }
        }, null, Activity.RESULT_OK, null, null);
        done.await(10, TimeUnit.SECONDS);
    }

    private static String request(String method, String path) throws IOException {
        String host = System.getProperty("highthere.gcm", "https://android.googleapis.com/gcm");
        HttpURLConnection connection = (HttpURLConnection) new URL(host + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("GCM host answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
