/*
 * Drives the sign-in screen: it shows the intro fragment, gets location permission and a last
 * known position, and once a session arrives through onSignIn it fetches the server's user record
 * and routes to the picture, account-editing or profile step. Location flows from
 * locationRequestPermision either to the system prompt or to NoLocationActivity. It comes back
 * through onRequestPermissionsResult or onActivityResult and ends in onStartTrackingLocation,
 * which writes latitude and longitude into the stored current user. onSignIn later copies those
 * coordinates onto the fetched user before saving it, so the stored user is the state both paths
 * share.
 */
package com.solrelix.highthere.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.solrelix.highthere.R;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.fragments.HighThereIntroFragment;
import com.solrelix.highthere.fragments.TakePicutureFragment;
import com.solrelix.highthere.listeners.LoginListener;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.utils.HTPermisionManager;
import com.solrelix.highthere.utils.HighThereAES;
import com.solrelix.highthere.utils.UserAESCallback;
import com.solrelix.highthere.utils.UserHelper;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends BaseFragmentActivity implements LoginListener {

    /**
     * Boolean extra; when true, onCreate signs in at once with the stored session instead of
     * showing the intro.
     */
    public static final String AUTO_LOGIN = "AUTO_LOGIN";
    /**
     * Only the presence of this extra is tested; its value is never read.
     */
    public static final String CONTACT_SUPPORT = "CONTACT_SUPPORT";
    private static final String TAG = "LoginActivity";
    public static final String FB_USER_KEY_EXTRA = "FB_USER_KEY_EXTRA";
    /**
     * Created in onCreate and shown while the user fetch in onSignIn is in flight; both callback
     * branches dismiss it.
     */
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.loading));

        setContentView(R.layout.login_activity);


        // Auto-login expects UserHelper to already hold a current user with a session; on this
        // path the intro fragment and the location check are skipped entirely.
        if (getIntent().hasExtra(AUTO_LOGIN) && getIntent().getBooleanExtra(AUTO_LOGIN, false)) {
            onSignIn(UserHelper.getCurrentUser().getSession());
        } else {

            // Only on first creation: after recreation the fragment manager restores the intro
            // fragment, so adding it again would stack a second copy, and the permission check is
            // not repeated.
            if (savedInstanceState == null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, new HighThereIntroFragment(), HighThereIntroFragment.TAG)
                        .commit();

                //1. Check and request location services.
                locationRequestPermision();
            }

            // Checked outside the savedInstanceState guard, so the chooser opens again if the
            // activity is recreated with the same intent.
            if (getIntent().hasExtra(CONTACT_SUPPORT)) {
               contactSupport();
            }

        }

    }

    private void contactSupport() {
        // ACTION_SENDTO with a mailto URI limits handlers to email apps; the subject and the
        // chooser title both use the account-suspended string.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:support@mail.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.account_suspended));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        startActivity(
                Intent.createChooser(emailIntent, getString(R.string.account_suspended)));
    }

    @Override
    public void onSignIn(final String session) {
        // The session is saved on the local user before the fetch, so it is stored even if the
        // request below fails.
        final User myUser = UserHelper.getCurrentUser();
        myUser.setSession(session);
        UserHelper.saveCurrentUser(myUser);

        mProgress.show();

        // The callback is given this same HighThereAES object, which also produces the request
        // argument once its key is ready.
        final HighThereAES highThereAES = new HighThereAES();

        final UserAESCallback callBack = new UserAESCallback() {
            @Override
            public void success(User user, Response response) {
                super.success(user, response);
                if (mProgress!=null) mProgress.dismiss();
                // The fetched user replaces the stored one, but session, Facebook id, coordinates
                // and gender filter are carried over from the local copy, so values set on this
                // device survive the overwrite.
                user.setSession(session);
                user.setFacebookId(myUser.getFacebookId());
                user.setLatitude(myUser.getLatitude());
                user.setLongitude(myUser.getLongitude());
                user.setGenderFilter(myUser.getGenderFilter());

                UserHelper.saveCurrentUser(user);
                checkUserInfo(user);
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                if (mProgress!=null) mProgress.dismiss();
            }
        };
        callBack.setHighThereAES(highThereAES);

        // The listener is attached before getKey() so the readiness notification has a receiver;
        // the user request is sent only when the key is ready, with getAppResult() as its
        // argument, and otherwise only a log line is written.
        highThereAES.setmAESListener(new HighThereAES.AESListener() {
            @Override
            public void onKeyReady(boolean isReady) {
                if (isReady) {
                    ApiClient.getClient().getUserAsync(highThereAES.getAppResult(), callBack);
                } else {
                    Log.i(TAG, "onKeyReady: notReady");
                }
            }
        });


        highThereAES.getKey();


    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //send to fragment
        TakePicutureFragment takePicutureFragment =
                (TakePicutureFragment) getSupportFragmentManager().findFragmentByTag(TakePicutureFragment.TAG);

        // Results go to the picture fragment only while it is attached and not being removed;
        // otherwise they are handled here as the location request.
        if (takePicutureFragment != null && !takePicutureFragment.isDetached() && !takePicutureFragment.isRemoving()) {
            takePicutureFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {

            for (int i = 0; i < permissions.length; i++) {
                Log.i(TAG, "onRequestPermissionsResult: " + permissions[i] + " " + i);
            }

            // 102 is the request code locationRequestPermision passes to the prompt. Slot 0 is
            // read as location and slot 1, when the request had one, as storage.
            switch (requestCode) {
                case HTPermisionManager.LOCATION_PERMISSION_REQUEST:

                    // An empty grantResults array, as when the prompt is cancelled, counts as
                    // denied.
                    boolean locationPermission = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (locationPermission) {
                        requestLocation();
                    } else {
                        deniedAccess("location not authorized");
                    }

                    // A single-permission request yields one result, so the storage branch runs
                    // only when the request also asked for storage.
                    if (grantResults.length > 1) {
                        boolean storagePermission = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
                        if (storagePermission) {
                            Log.i(TAG, "onRequestPermissionsResult:  we have storage");
                        } else {
                            deniedAccess("storage not authorized");
                        }
                    }
                    break;
            }

        }

    }

    private void requestLocation() {
        HighThereIntroFragment highThereIntroFragment = (HighThereIntroFragment) getSupportFragmentManager()
                .findFragmentByTag(HighThereIntroFragment.TAG);

        // Does nothing once the intro fragment is gone, for example after checkUserInfo has
        // replaced it with the picture fragment.
        if (highThereIntroFragment != null) {
            Log.i(TAG, "onRequestPermissionsResult: we have location");
            highThereIntroFragment.requestLocation();
        }
    }

    private void deniedAccess(String reason) {
        HighThereIntroFragment highThereIntroFragment = (HighThereIntroFragment) getSupportFragmentManager()
                .findFragmentByTag(HighThereIntroFragment.TAG);

        if (highThereIntroFragment != null) {
            Log.i(TAG, "onRequestPermissionsResult: denied access - " + reason);
            highThereIntroFragment.deniedAccess();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are acted on; a cancelled NoLocationActivity does not restart
        // the permission check.
        if (resultCode == RESULT_OK) {
            if (requestCode == TakePicutureFragment.REQUEST_MATERIAL_VIDEO_CAPTURE) {
                Log.d("joint", data.getDataString());
                // The capture result is forwarded only to a live TakePicutureFragment, with the
                // same guard as in onRequestPermissionsResult.
                TakePicutureFragment takePicutureFragment =
                        (TakePicutureFragment) getSupportFragmentManager().findFragmentByTag(TakePicutureFragment.TAG);
                if (takePicutureFragment != null && !takePicutureFragment.isDetached() && !takePicutureFragment.isRemoving()) {
                    takePicutureFragment.onActivityResult(requestCode, resultCode, data);
                }

            }

            // 1234 is the request code locationRequestPermision uses to start NoLocationActivity,
            // so returning from it re-runs the whole permission check.
            if (requestCode == 1234) {
               locationRequestPermision(); //again just in case...
            }

            if (requestCode == 112) {
                locationRequestPermision();
            }

        }
    }

    private void checkUserInfo(User user) {
        Log.d("USER", "" + user.hasImages());
        Log.d("USER", "" + user.getImageUrls()[0]);
        Log.d("USER", "" + user.getImageUrls().length);
        // Without images the picture fragment replaces the intro, but the checks below can still
        // leave the activity right after.
        if (!user.hasImages()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, new TakePicutureFragment(), TakePicutureFragment.TAG)
                    .commit();
        }
        // All four profile texts filled means the profile is finished, so the user goes to
        // ProfileActivity. Otherwise an account with images or a Facebook id goes to
        // CreateAccountEditInfoActivity, and one with neither stays here on the picture fragment.
        // Example: images present but the story empty leads to CreateAccountEditInfoActivity.
        if (!TextUtils.isEmpty(user.getEnergy_level())
                && !TextUtils.isEmpty(user.getIngestion_method())
                && !TextUtils.isEmpty(user.getInterests())
                && !TextUtils.isEmpty(user.getMy_story())) {
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
            finish();
        } else if  (user.hasImages() || !TextUtils.isEmpty(user.getFacebookId())) {
            //Needs profile info
            Intent intent = new Intent(this, CreateAccountEditInfoActivity.class);
            startActivity(intent);
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // Both back stacks empty means this press leaves the activity, so the timed Close event is
        // ended only then.
        if (getFragmentManager().getBackStackEntryCount() == 0 && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            FlurryAgent.endTimedEvent("Close");
        }
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void locationRequestPermision() {
        HTPermisionManager htPermisionManager = new HTPermisionManager();

        // Three outcomes. If the permission is held, the location is read now. If it can be asked
        // for, the system prompt is answered in onRequestPermissionsResult. Otherwise
        // NoLocationActivity opens, and its OK result calls back into this method.
        if (!htPermisionManager.hasPermission(HTPermisionManager.Permission.LOCATION.perm, this)) {

            if (htPermisionManager.shouldWeAsk(HTPermisionManager.Permission.LOCATION.perm)) {

                htPermisionManager.askForSinglePermission(this, HTPermisionManager.Permission.LOCATION.perm, HTPermisionManager.LOCATION_PERMISSION_REQUEST);

            } else {
                Log.i(TAG, "locationRequestPermision: here again?");
                Intent intent = new Intent(this, NoLocationActivity.class);
                startActivityForResult(intent, 1234);
            }

        } else {
            onStartTrackingLocation();
        }
    }

    ////////////////////////////////////////////////////////////
    ///           Location detection section.
    ///////////////////////////////////////////////////////////
    public void onStartTrackingLocation() {
        Log.d(TAG, "Started Tracking Login");

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        // Coarse accuracy, low power and no altitude, bearing or speed keep the requirements
        // minimal, so most enabled providers can match.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // With enabledOnly true, the result is null when no matching provider is enabled, and the
        // empty check below catches that.
        String bestProvider = lm.getBestProvider(criteria, true);

        if(TextUtils.isEmpty(bestProvider)){
            Log.d(TAG, "Location providers disabled.");
            DialogUtils.createCheckLocationServicesDialog(this).show();
        }
        else{
            Log.d(TAG, "Started tracking location.");
            try{
                // Only a cached fix is read and no updates are requested. If the best provider,
                // GPS and network all have no cached position, the location-services dialog is
                // shown.
                Location location = lm.getLastKnownLocation(bestProvider);
                //This is sometimes null. If it is, fallback to LocationManager.GPS_PROVIDER.
                if(location == null){
                    location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if(location == null){
                        location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                //If location is still null, lets report an error.
                boolean locationEmpty = location==null;

                if (locationEmpty) {
                    DialogUtils.createCheckLocationServicesDialog(this).show();
                } else {
                    User user = UserHelper.getCurrentUser();
                    if(location!=null) {
                        double longitude = location.getLongitude();
                        double latitude = location.getLatitude();
                        // A missing stored user is replaced by a new one, so the coordinates are
                        // still saved.
                        if (user == null) {
                            user = new User();
                        }

                        // Coordinates are stored as strings; onSignIn later copies them onto the
                        // fetched server user.
                        user.setLatitude(String.valueOf(latitude));
                        user.setLongitude(String.valueOf(longitude));
                        UserHelper.saveCurrentUser(user);
                    }
                }
            }
            catch(SecurityException e){
                e.printStackTrace();
            }
        }
    }
}
