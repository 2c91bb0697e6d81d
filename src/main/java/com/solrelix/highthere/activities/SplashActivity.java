/*
 * Shows a splash screen, logs an open event, and after two seconds walks the startup checks:
 * runtime permissions, then Google Play services, then network reachability through a server ping.
 * Each check either passes control to the next or shows a dialog or toast. The permission result
 * and the return from Google's Play services dialog both re-enter the chain through
 * handleLocationPermission. A ready ping opens LoginActivity and finishes the splash, with
 * auto-login when a stored user has a session. A network failure offers a reload that reruns only
 * the network step.
 */
package com.solrelix.highthere.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.AnalyticsPrefs;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.utils.HTPermisionManager;
import com.solrelix.highthere.utils.ReloadCallback;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.utils.Util;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Kept as fields so onBackPressed can cancel the delayed start.
     */
    private Handler mHandler;
    private Runnable mActivityStarter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_layout);
        final int SPLASH_TIMEOUT = 2000;
        Map<String, String> params = new HashMap<String, String>();
        // firstEver comes from AnalyticsPrefs and is sent as a string parameter of the Open event.
        params.put("firstEver", String.valueOf(AnalyticsPrefs.isFirstTimeOpen(this)));
        FlurryAgent.logEvent("Open", params);
        // The true flag makes Close a timed Flurry event.
        FlurryAgent.logEvent("Close", true);
        mHandler = new Handler();
        mActivityStarter = new Runnable() {
            @Override
            public void run() {
                checkForPermissions();
            }
        };
        // Runs checkForPermissions on the main thread 2000 ms later, unless back is pressed first.
        mHandler.postDelayed(mActivityStarter, SPLASH_TIMEOUT);
    }

    private void checkForPermissions() {
        HTPermisionManager myPerms = new HTPermisionManager();
        // All four permissions must already be held to skip the request and go straight to the
        // Play services and network checks.
        boolean hasAllPermissions = (myPerms.hasPermission(HTPermisionManager.Permission.LOCATION.perm, this) &&
                myPerms.hasPermission(HTPermisionManager.Permission.CAMERA.perm, this) &&
                myPerms.hasPermission(HTPermisionManager.Permission.WRITE_STORAGE.perm, this) &&
                myPerms.hasPermission(HTPermisionManager.Permission.AUDIO.perm, this));

        if (hasAllPermissions) {
            // When this returns false, checkPlayServices has already shown a dialog, and the chain
            // resumes from onActivityResult or ends there.
            if(checkPlayServices())
                testNetworkConnectionAndProceed();
        } else {
            //check first time run or already denied:
            Log.i(TAG, "locationRequestPermision: no permission");
            // Asks if any one of the four may still be requested. Otherwise it shows the location
            // dialog even when location itself is held.
            if (myPerms.shouldWeAsk(HTPermisionManager.Permission.LOCATION.perm) ||
                    myPerms.shouldWeAsk(HTPermisionManager.Permission.CAMERA.perm) ||
                    myPerms.shouldWeAsk(HTPermisionManager.Permission.WRITE_STORAGE.perm)
                    || myPerms.shouldWeAsk(HTPermisionManager.Permission.AUDIO.perm)
                    ) {
                Log.i(TAG, "locationRequestPermision: asking");
                // The array order matters: onRequestPermissionsResult reads index 0 as location
                // and index 1 as storage.
                myPerms.askForPermissions(this,
                        new String[]{HTPermisionManager.Permission.LOCATION.perm,
                                HTPermisionManager.Permission.WRITE_STORAGE.perm,
                                HTPermisionManager.Permission.CAMERA.perm,
                                HTPermisionManager.Permission.AUDIO.perm
                        }, HTPermisionManager.LOCATION_PERMISSION_REQUEST);
            } else {
                Log.i(TAG, "locationRequestPermision:  Previously denied");
                DialogUtils.createNoPermissionDialog(this, R.string.location_permission_unavailable).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case HTPermisionManager.LOCATION_PERMISSION_REQUEST:
                // An empty result, as from an interrupted request, counts as denied. Only location
                // decides whether startup continues. Storage is only logged, and camera and audio
                // results are not checked.
                final boolean locationGranted = grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0];
                if (locationGranted) {
                    Log.i(TAG, "onRequestPermissionsResult: we have location");
                } else {
                    Log.i(TAG, "onRequestPermissionsResult: no Location");
                }
                handleLocationPermission(locationGranted);
                final boolean permissionStorage = grantResults.length > 1 && PackageManager.PERMISSION_GRANTED == grantResults[1];
                if (permissionStorage) {
                    Log.i(TAG, "onRequestPermissionsResult:  we have storage");
                } else {
                    Log.i(TAG, "onRequestPermissionsResult: denied access - storage");
                }
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Checks location alone, the only permission that decides whether startup goes on after a
     * request.
     */
    private boolean hasPermissions() {
        HTPermisionManager myPerms = new HTPermisionManager();
        return myPerms.hasPermission(HTPermisionManager.Permission.LOCATION.perm, this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult() called with: " + "requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        // Request code 1234 reruns the location check and toasts whether location is now held.
        if (requestCode == 1234) {
            handleLocationPermission(hasPermissions());
            if (hasPermissions()) Toast.makeText(this, "All permissions granted!", Toast.LENGTH_SHORT).show();
            else Toast.makeText(this, "Permissions not granted.", Toast.LENGTH_LONG).show();
        }
        // Back from Google's Play services dialog (checkPlayServices): startup checks again.
        if (requestCode == 9000) {
            handleLocationPermission(hasPermissions());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Shared re-entry point after a permission result or a Play services dialog. Approval repeats
     * the Play services check before the ping, and denial shows the no-permission dialog.
     */
    private void handleLocationPermission(final boolean isApproved) {
        if (isApproved) {
            if(checkPlayServices()) {
                testNetworkConnectionAndProceed();
            }
        } else { // if permission rejected we can't work. show dialog
            DialogUtils.createNoPermissionDialog(this, R.string.location_permission_unavailable).show();
        }
    }


    private void testNetworkConnectionAndProceed() {
        // With no network, the ping is skipped and the reload dialog offers to try again.
        boolean connected = Util.isNetworkConnected();
        if (!connected) {
            Toast.makeText(SplashActivity.this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
            showReloadDialog(SplashActivity.this);
            return;
        }

        ApiClient.getClient().ping(new BaseCallback() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                // The response must be an object with a "ready" field. Any value other than
                // "true", in any letter case, counts as not ready.
                String isReady = jsonElement.getAsJsonObject().get("ready").getAsString();
                boolean ready = "true".equalsIgnoreCase(isReady);
                if (ready) {
                    Intent intent;
                    User user = UserHelper.getCurrentUser();
                    // Both branches open LoginActivity. Only the AUTO_LOGIN extra differs, set
                    // when the stored user has a non-empty session.
                    if (user != null && !TextUtils.isEmpty(user.getSession())) {
                        Log.d("SESSION", "FOUND EXISTING SESSION");
                        intent = new Intent(SplashActivity.this, LoginActivity.class);
                        intent.putExtra(LoginActivity.AUTO_LOGIN, true);
                    } else {
                        Log.d("SESSION", "EXISTING SESSION NOT FOUND");
                        intent = new Intent(SplashActivity.this, LoginActivity.class);
                    }
                    startActivity(intent);
                    // Finishing keeps the back button from returning to the splash.
                    finish();
                } else {
                    // A not-ready ping never shows the reload dialog. A status containing the
                    // error_401 string signs the user out, and anything else only toasts.
                    if (!jsonElement.getAsJsonObject().get("status").isJsonNull()) {
                        String status = jsonElement.getAsJsonObject().get("status").getAsString();
                        if (status.contains(getString(R.string.error_401))) {
                            Util.signOutCurrentUser(SplashActivity.this, null);
                        } else {
                            Toast.makeText(SplashActivity.this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(SplashActivity.this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // As without a network: a toast, and a dialog that checks again.
                Log.d("Here", "Maybe : " + error.toString());
                Toast.makeText(SplashActivity.this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
                showReloadDialog(SplashActivity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        mHandler.removeCallbacks(mActivityStarter);
        super.onBackPressed();
    }

    /**
     * Returns true only on SUCCESS. A resolvable error shows Google's dialog with request code
     * 9000, which onActivityResult handles. Any other error shows a dialog that closes the
     * activity.
     */
    private boolean checkPlayServices() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if(status!= ConnectionResult.SUCCESS) {
            if(GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                int mPlayServicesRequestCode = 9000;
                GoogleApiAvailability.getInstance().getErrorDialog(this, status, mPlayServicesRequestCode).show();
            } else {
                Log.d("GOOGLE PLAY SERVICES", getString(R.string.not_supported_device));
                showPlayServicesUnavailableDialog();
            }
            return false;
        } else {
            return true;
        }

    }

    private void showPlayServicesUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.not_supported_device);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Reload reruns only the network test and ping, not the permission or Play services checks.
     */
    private void showReloadDialog(Context context) {
        DialogUtils.createReloadDialog(context, R.string.reload_connection, new ReloadCallback() {
            @Override
            public void onReload() {
                testNetworkConnectionAndProceed();
            }
        }).show();
    }


}
