// Stand-in for the start-up hook of Google Play services' GCM (not served by any registry here):
// a content provider with no data, created when the app process starts, that opens GCM delivery
// again for the tokens InstanceID handed out earlier, as Play services keeps delivering to a
// registered app after it restarts.
package com.google.android.gms.gcm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.gms.iid.InstanceID;

public class GcmInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        InstanceID.reopenTokens(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
