/*
 * Static helpers for the app's screens and Retrofit callbacks. onError is where failed calls end
 * up: it reads the session through UserHelper and either shows a toast or signs the user out and
 * restarts at LoginActivity. That sign-out uses the same three clearing steps as
 * signOutCurrentUser. isNetworkConnected and getAppVersion take their context from
 * ApplicationData, so they need ApplicationData.onCreate to have run. The picture helpers take a
 * content uri or bitmap and produce an upright bitmap, a centred square, or a JPEG or video copy
 * in the cache folder.
 */
package com.solrelix.highthere.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.LoginActivity;
import com.solrelix.highthere.api.ApiError;
import com.solrelix.highthere.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

/**
 * Small helpers shared by the screens: session cookie, errors, network, keyboard and pictures.
 */
public class Util {

    private static final String TAG = "Util";

    /**
     * The session cookie the server set on a sign-in response ("name=value"), or null.
     */
    public static String getCookieString(Response response) {
        // The first Set-Cookie header wins, and the name is matched case-insensitively; a header
        // with a null value is skipped.
        for (Header header : response.getHeaders()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getName()) && header.getValue() != null) {
                // Cookie attributes after the first semicolon are dropped, e.g. "sid=abc; Path=/;
                // HttpOnly" becomes "sid=abc".
                return header.getValue().split(";")[0].trim();
            }
        }
        return null;
    }

    /**
     * What every failed call ends with: no network → a toast; for a signed-in user, 401 (session
     * gone) → sign-out, 403 (account suspended) → sign-out and the sign-in screen offers to contact
     * support; otherwise the server's message (ApiError), or a generic one.
     */
    public static void onError(Context context, RetrofitError error) {
        Log.d(TAG, "API error: " + error);
        // A failure with no HTTP response is reported as missing network, whatever its kind.
        if (error.getKind() == RetrofitError.Kind.NETWORK || error.getResponse() == null) {
            Toast.makeText(context, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        int status = error.getResponse().getStatus();
        // The session is checked so that a 401 or 403 without a session falls through to the
        // message toast below instead of signing out.
        boolean signedIn = !TextUtils.isEmpty(UserHelper.getCurrentUser().getSession());
        if (signedIn && (status == 401 || status == 403)) {
            // These clearing steps match signOutCurrentUser; keep the two in step when either
            // changes.
            UserHelper.clearCurrentUser();
            UserHelper.clearCurrentConnectionList();
            GCMPrefs.saveServerRegistrationId(false);
            Intent intent = new Intent(context, LoginActivity.class);
            // NEW_TASK is needed because the context may be the application context, as
            // BaseCallback passes. CLEAR_TASK empties the back stack so Back cannot return to a
            // signed-in screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (status == 403) {
                intent.putExtra(LoginActivity.CONTACT_SUPPORT, true);
            }
            context.startActivity(intent);
            return;
        }
        String message = null;
        // The error body is parsed as ApiError JSON. A missing body, non-JSON text or a null
        // message leaves message null, which leads to the generic toast.
        try {
            InputStream in = error.getResponse().getBody().in();
            ApiError apiError = new Gson().fromJson(new InputStreamReader(in, "UTF-8"), ApiError.class);
            message = apiError != null ? apiError.message : null;
        } catch (Exception e) {
            Log.d(TAG, "no error body: " + e);
        }
        if (TextUtils.isEmpty(message)) {
            Toast.makeText(context, R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Forgets the stored user and opens the sign-in screen, with a message when one is given.
     */
    public static void signOutCurrentUser(Activity activity, String message) {
        UserHelper.clearCurrentUser();
        UserHelper.clearCurrentConnectionList();
        GCMPrefs.saveServerRegistrationId(false);
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) ApplicationData.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; that case counts as not
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getAppVersion() {
        Context context = ApplicationData.getAppContext();
        try {
            // The app's own package is installed, so the lookup is not expected to fail; the
            // checked exception is rethrown unchecked so callers need no try.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static boolean isValidEmail(String email) {
        // Null or empty input returns false without reaching the pattern.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        // showSoftInput acts on a focused view, so focus is requested first.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Sizes a ListView inside a scrolling parent to show all its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Rows are capped at the list's current width, so wrapping text takes as many lines as it
        // will in the list.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // With no convertView passed, the adapter builds a new row for each position; these
            // rows are only measured, never shown.
            View item = adapter.getView(i, null, listView);
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The count has one divider fewer than rows, e.g. three 50px rows with 2px dividers give
        // 154. An empty adapter gives 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * The picture at the uri, turned upright as its EXIF orientation says.
     */
    public static Bitmap getImageWithOrientation(Context context, Uri uri) throws IOException {
        Bitmap bitmap;
        // Decoding consumes the stream, so the EXIF data is read from a second, fresh stream
        // below.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("Not a picture: " + uri);
        }
        int orientation;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
        // Only the three plain rotations are handled; flipped or transposed orientations return
        // the bitmap unchanged.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering is on for a smooth rotation. The rotated copy is a new bitmap with width and
        // height swapped for 90 and 270.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The centre square of the bitmap.
     */
    public static Bitmap toSquaredBitmap(Bitmap bitmap) {
        // For a 400x300 bitmap, size is 300 and the crop starts at x 50, y 0.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2, size, size);
    }

    /**
     * Writes the bitmap as a JPEG in the app's cache folder.
     */
    public static File createTempImageFile(Context context, Bitmap bitmap) throws IOException {
        // createTempFile picks a unique name in the cache folder, so repeated calls never
        // overwrite each other.
        File file = File.createTempFile("IMG_", ".jpg", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG quality is 90 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * A copy of the video at the uri (a gallery's content:// address too) in a temp file.
     */
    public static File createTempVideoFile(Context context, Uri uri) throws IOException {
        File file = File.createTempFile("VID_", ".mp4", context.getCacheDir());
        // try-with-resources closes both streams, even when the copy fails.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Each read fills up to 8 KiB and only the n bytes read are written, until read
            // returns -1 at the end.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /**
     * The interests two users share, comma-joined; empty when none.
     */
    public static String getSimilarText(Context context, User me, User other) {
        List<String> similar = new ArrayList<>();
        // Every pair is compared ignoring case, and my spelling is kept. An interest the other
        // user lists twice is added twice.
        for (String mine : me.getInterestList()) {
            for (String theirs : other.getInterestList()) {
                if (mine.equalsIgnoreCase(theirs)) {
                    similar.add(mine);
                }
            }
        }
        return TextUtils.join(", ", similar);
    }

    /**
     * A line naming the interests the two users have in common; empty when they share none.
     */
    public static String getSimilarInterestText(Context context, User me, User other) {
        String similar = getSimilarText(context, me, other);
        // With shared interests music and hiking, the result is the similar string, then ": music,
        // hiking". With none shared, it is empty, so there is no dangling label.
        return TextUtils.isEmpty(similar) ? "" : context.getString(R.string.similar) + ": " + similar;
    }
}
