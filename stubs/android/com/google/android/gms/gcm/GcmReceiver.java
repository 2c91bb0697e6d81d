// Stand-in for Google Play services GCM's GcmReceiver (not served by any registry here): takes
// the "com.google.android.c2dm.intent.RECEIVE" broadcast GCM sends to the app and starts the
// app's service that handles RECEIVE (its GcmListenerService) with the message, holding a wake
// lock until the service is done.
package com.google.android.gms.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.List;

public class GcmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!GcmListenerService.ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        Intent service = new Intent(GcmListenerService.ACTION_RECEIVE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(service, 0);
        if (services.isEmpty()) {
            return;
        }
        service.setClassName(context.getPackageName(), services.get(0).serviceInfo.name);
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        startWakefulService(context, service);
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
