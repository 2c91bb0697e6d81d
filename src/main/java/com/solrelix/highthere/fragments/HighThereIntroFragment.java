/*
 * Serves as the intro and sign-in screen: button taps lead to email/password sign-in, Facebook
 * login, a forgot-password dialog, the terms page or account creation. Sign-in and account
 * creation first require the location permission and enabled location services. Both sign-in paths
 * send credentials through ApiClient and, if the fragment is still attached when the reply
 * arrives, pass the response's cookie string to the host's LoginListener.onSignIn. The location
 * helpers take a last known fix or register for updates, and save the coordinates on the current
 * user through UserHelper. One ProgressDialog is created lazily and shared by every flow, and
 * mCallback is valid only between onAttach and onDetach.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.CreateAccountActivity;
import com.solrelix.highthere.activities.FBLoginActivity;
import com.solrelix.highthere.activities.NoLocationActivity;
import com.solrelix.highthere.activities.WebViewActivity;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.listeners.LoginListener;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.utils.HTPermisionManager;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.utils.Util;
import com.solrelix.highthere.views.StyleableEditText;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class HighThereIntroFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "HighThereIntroFragment";
    /**
     * Host activity, cast in onAttach and nulled in onDetach; the async callbacks check isAdded
     * before using it.
     */
    private LoginListener mCallback;
    /**
     * Created on first need by signIn, the Facebook result or requestLocation, and reused by all
     * of them afterwards.
     */
    private ProgressDialog mProgress;
    /**
     * Set only by trackLocation; onDestroy unregisters it when it is non-null.
     */
    private LocationListener mLocationListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (LoginListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement LoginListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null; // => avoid leaking
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflated with no parent, so the root element's layout_* attributes have no parent to
        // apply to here.
        View rootView = inflater.inflate(R.layout.highthere_intro_layout, null);

        // Add Listeners to login/create account buttons
        rootView.findViewById(R.id.bt_terms_of_service).setOnClickListener(this);
        rootView.findViewById(R.id.bt_login).setOnClickListener(this);
        rootView.findViewById(R.id.bt_forgot_password).setOnClickListener(this);
        rootView.findViewById(R.id.bt_create_account).setOnClickListener(this);
        rootView.findViewById(R.id.bt_facebook_login).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // A click from any other view id falls through the switch and does nothing.
        switch (v.getId()) {
            case R.id.bt_forgot_password:
                showForgotPasswordDialog();
                break;
            case R.id.bt_login:
                signIn();
                break;
            case R.id.bt_terms_of_service:
                showTermsOfServices();
                break;
            case R.id.bt_create_account:
                createAccount();
                break;
            case R.id.bt_facebook_login:
                facebookLogin();
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void facebookLogin() {
        //Tracker
        FlurryAgent.logEvent("Login with Facebook: Start");

        // These Facebook permission names go to FBLoginActivity as an extra.
        String[] permissions = new String[]{"email", "user_birthday", "public_profile" };

        Intent intent = new Intent(this.getActivity(), FBLoginActivity.class);
        intent.putExtra(FBLoginActivity.PERMISSIONS_EXTRA, permissions);

        // The reply reaches onActivityResult, which does not check this request code. Any
        // RESULT_OK reply that carries the user extra is handled there.
        startActivityForResult(intent, 200);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result, or one without FB_USER_KEY_EXTRA, leaves everything unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (data.hasExtra(FBLoginActivity.FB_USER_KEY_EXTRA)) {

                Gson gson = new Gson();
                // FBLoginActivity returns the Facebook user as a JSON string, which Gson maps onto
                // User.
                User user = gson.fromJson(data.getStringExtra(FBLoginActivity.FB_USER_KEY_EXTRA), User.class);

                // The stored user's coordinates are copied onto the Facebook user, so saving it
                // replaces the stored user but keeps the last known location.
                User currentUser = UserHelper.getCurrentUser();
                user.setLatitude(currentUser.getLatitude());
                user.setLongitude(currentUser.getLongitude());

                UserHelper.saveCurrentUser(user);

                if (mProgress == null) {
                    mProgress = new ProgressDialog(getActivity());
                    mProgress.setMessage(getResources().getString(R.string.loading));
                }

                mProgress.show();

                // The server gets the email and Facebook token; the reply arrives later on the
                // callback.
                ApiClient.getClient().signInFacebook(user.getEmail(), user.getFb_token(), new BaseCallback() {
                    @Override
                    public void success(JsonElement s, Response response) {
                        //Tracker
                        FlurryAgent.logEvent("Login with Facebook: Complete");

                        // The reply can arrive after the fragment leaves its activity, when
                        // mCallback is null and the dialog's window is gone.
                        if (isAdded()) {
                            mProgress.dismiss();
                            Log.d("FACEBOOK","LOGIN SUCCESSFUL");
                            Log.d("RESPONSE", response.toString());
                            // The auth value is built from the response's cookies and passed to
                            // the host to finish sign-in.
                            String auth = Util.getCookieString(response);
                            mCallback.onSignIn(auth);
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // After the base callback's handling, the dialog is dismissed only while
                        // attached; the user stays on this screen.
                        super.failure(error);

                        if (isAdded()) {
                            mProgress.dismiss();
                        }
                    }
                });

            }
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Set only when the first grant result is PERMISSION_GRANTED, and used for nothing but the
        // log line.
        boolean location = false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Calling toString on a Java array prints its type and identity hash, not its elements.
        Log.d(TAG, "onRequestPermissionsResult() called with: requestCode = [" + requestCode + "], permissions = [" + permissions.toString() + "], grantResults = [" + grantResults.toString() + "]");
        switch (requestCode) {
            // LOCATION_PERMISSION_REQUEST is the request code passed by locationRequestPermision.
            case HTPermisionManager.LOCATION_PERMISSION_REQUEST:
                // Only the first result is read because a single permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    location = true;
                }
                if (location) {
                    Log.i(TAG, "onRequestPermissionsResult: we have location");
                }
                break;
        }
    }

    /**
     * Three outcomes. With no permission that may still be asked for, it requests it with
     * LOCATION_PERMISSION_REQUEST. With no permission that may not be asked for, it shows the
     * no-permission dialog. With the permission, it goes straight to requestLocation.
     */
    private void locationRequestPermision(){
        HTPermisionManager permisions = new HTPermisionManager();
        if(!permisions.hasPermission(HTPermisionManager.Permission.LOCATION.perm,getActivity())){
            Log.i(TAG, "locationRequestPermision: no permission");
            if(permisions.shouldWeAsk(HTPermisionManager.Permission.LOCATION.perm)){
                Log.i(TAG, "locationRequestPermision: asking");
                permisions.askForSinglePermission(getActivity(),HTPermisionManager.Permission.LOCATION.perm,HTPermisionManager.LOCATION_PERMISSION_REQUEST);
            }else{
                Log.i(TAG, "locationRequestPermision:  Previously denied FeelsBadMan");
                //show the dialog explaining that we cant work without location
                DialogUtils.createNoPermissionDialog(getActivity(),R.string.location_permission_unavailable).show();
            }
        } else{
            //get our location
            requestLocation();

        }
    }


    /**
     * Reads the GPS last known fix, then the network one. A fix is saved at once. With no fix, it
     * starts live tracking if location services are on, and otherwise shows the location-services
     * dialog. SecurityException is unchecked and comes from LocationManager when the permission is
     * missing.
     */
    public void requestLocation() throws SecurityException{

        // Skips all work once the fragment has been detached from its activity.
        if (!isDetached()) {
            // Check if we can get location
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // Read before the branch but used only when a fix exists; with no stored user a new
            // one is created.
            User user = UserHelper.getCurrentUser();

            if (location == null) {
                Log.d("LOCATION", "requestLocation() called with: location null and enabled: " + isLocationEnabled(getActivity()));

                // When location services are on but no fix is cached yet, a live fix is awaited
                // behind the progress dialog.
                if (isLocationEnabled(getActivity())) {

                    if (mProgress == null) {
                        mProgress = new ProgressDialog(getActivity());
                    }

                    // The message is set on every call because the dialog may have been built
                    // earlier with the loading text.
                    mProgress.setMessage(getString(R.string.wait_location));
                    mProgress.show();

                    // Try to track location
                    trackLocation();
                } else {
                    // Nag about turning on location services
                    DialogUtils.createCheckLocationServicesDialog(getActivity()).show();
                }

            } else {
                Log.d("LOCATION", "requestLocation() called with: location !null");

                double longitude = location.getLongitude();
                double latitude = location.getLatitude();

                Log.d("LOCATION", "requestLocation() called with: lat: " + latitude + " lon: " + longitude);

                if (user == null) {
                    user = new User();
                }

                // Coordinates are stored as strings: for example, a latitude of 40.5 is saved as
                // "40.5".
                user.setLatitude(String.valueOf(latitude));
                user.setLongitude(String.valueOf(longitude));

                UserHelper.saveCurrentUser(user);
                // enterHighThere only logs, so saving the location is the lasting effect.
                enterHighThere();
            }
        }

    }


    /**
     * Chooses the best enabled provider for a coarse, low-power fix that may cost money, then
     * registers mLocationListener with it. With no usable provider, it closes the wait dialog and
     * shows the location-services dialog.
     */
    private void trackLocation() throws SecurityException{

        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);


        // Each fix overwrites the stored coordinates. The field keeps the listener reachable for
        // the LocationManager registration, which onDestroy ends.
        mLocationListener = new LocationListener(){
            @Override
            public void onLocationChanged(Location location) {
                // Updates keep arriving after detach until onDestroy unregisters the listener, so
                // they are ignored here.
                if (!isDetached()) {
                    if (location != null) {

                        User user = UserHelper.getCurrentUser();

                        if (user == null) {
                            user = new User();
                        }

                        user.setLatitude(String.valueOf(location.getLatitude()));
                        user.setLongitude(String.valueOf(location.getLongitude()));

                        UserHelper.saveCurrentUser(user);
                        // A fix ends the wait for one, as a last known fix does.
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                        enterHighThere();
                    }
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
                Log.d("LOCATION", "STATUS CHANGED");
            }

            @Override
            public void onProviderEnabled(String s) {
                Log.d("LOCATION", "PROVIDER ENABLED");
            }

            @Override
            public void onProviderDisabled(String s) {
                Log.d("LOCATION", "PROVIDER DISABLED");
            }

        };

        // The second argument true limits the choice to enabled providers; the result is null when
        // none fits.
        String provider = lm.getBestProvider(criteria, true);

        // TextUtils.isEmpty covers both a null and an empty provider name.
        if (TextUtils.isEmpty(provider)) {
            Log.d("LOCATION", "Location providers disabled.");
            if (mProgress != null) {
                mProgress.dismiss();
            }
            DialogUtils.createCheckLocationServicesDialog(getActivity()).show();
        } else {
            Log.d("LOCATION", "Started tracking location.");

            // Start tracking location
            lm.requestLocationUpdates(provider, 5 * 60 * 1000, 50, mLocationListener);
        }
    }

    /**
     * On KitKat and later it reads Settings.Secure.LOCATION_MODE. If that setting is missing,
     * locationMode stays 0, which equals LOCATION_MODE_OFF, so the result is false. On older
     * versions it is enabled when the comma-separated LOCATION_PROVIDERS_ALLOWED list is
     * non-empty.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        boolean enabled;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            enabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;

        }else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            enabled = !TextUtils.isEmpty(locationProviders);
        }


        return enabled;
    }

    private void showTermsOfServices() {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        // Shows the fixed legal page inside the app's WebViewActivity.
        intent.putExtra(WebViewActivity.EXTRA_URL, "http://www.app-legal.example/legal");
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the update registration made by trackLocation, so the location service stops
        // holding the listener.
        if (mLocationListener != null) {
            ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }
    }

    /**
     * Only logs, and only while attached; it does not navigate.
     */
    private void enterHighThere() {
        if (isAdded()) {
            Log.d(TAG, "enterHighThere: [ ALLOW TO LOGIN ]");
        }
    }

    /**
     * Opens NoLocationActivity from the host activity, and only while the fragment is attached.
     */
    public void deniedAccess() {
        if (isAdded()) {
            Log.d(TAG, "deniedAccess: [ DON'T ALLOW TO LOGIN ]");
            //jumping right to show the no location window
            Intent intent = new Intent(getActivity(), NoLocationActivity.class);
            getActivity().startActivity(intent);
        }
    }


    /**
     * Checks the location permission without requesting it. When it is missing, it shows the
     * explanation dialog and returns false.
     */
    private boolean hasPermissions(){
        HTPermisionManager permisions = new HTPermisionManager();

        boolean hasPermision = permisions.hasPermission(HTPermisionManager.Permission.LOCATION.perm,getActivity());
        if(!hasPermision){
            DialogUtils.createNoPermissionDialog(getActivity(),R.string.location_permission_unavailable).show();

        }
        return hasPermision;
    }
    /**
     * Proceeds only with the location permission and services on. It shows the progress dialog
     * before checking the fields, so an empty field gets a toast and closes the dialog again.
     */
    public void signIn() {
        if(hasPermissions()){
            //we have permission
            // Check if location services are on
            if (!isLocationEnabled(getActivity())) {

                // Location services are off, show nag dialog
                DialogUtils.createCheckLocationServicesDialog(getActivity()).show();
            } else {

                if (mProgress == null) {
                    mProgress = new ProgressDialog(getActivity());
                    mProgress.setMessage(getString(R.string.loading));
                }

                mProgress.show();

                // The fields are looked up through the host activity's view hierarchy. Trimming
                // means input made only of spaces counts as empty.
                final String email = ((EditText) getActivity().findViewById(R.id.et_sign_in_email)).getText().toString().trim();
                final EditText editPassword = ((EditText) getActivity().findViewById(R.id.et_sign_in_password));
                final String pass = editPassword.getText().toString().trim();
                if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(pass)) {
                    ApiClient.getClient().signIn(email, pass, new BaseCallback() {
                        @Override
                        public void success(JsonElement s, Response response) {
                            if (isAdded()) {
                                mProgress.dismiss();
                                // The keyboard is hidden by way of the password field's window
                                // token before the host takes over.
                                Util.hideSoftKeyboard(getActivity(), editPassword);
                                String auth = Util.getCookieString(response);
                                mCallback.onSignIn(auth);
                            }

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // After the base callback's handling, only the dialog is closed, and
                            // the typed fields stay in place.
                            super.failure(error);
                            if (isAdded()) {
                                mProgress.dismiss();
                            }
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), "Need Email and Password", Toast.LENGTH_SHORT).show();
                    mProgress.dismiss();
                }

            }
        }

    }

    /**
     * Uses the same permission and location-services gate as signIn before opening
     * CreateAccountActivity.
     */
    private void createAccount(){
        if(hasPermissions()){
            if (!isLocationEnabled(getActivity())) {

                // Location services are off, show nag dialog
                DialogUtils.createCheckLocationServicesDialog(getActivity()).show();
            } else {
                Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
                startActivity(intent);
            }
        }

    }

    /**
     * Builds a dialog around a StyleableEditText. Submit sends the email as typed, without
     * trimming, to forgotPassword. A successful reply shows the reset confirmation dialog, and any
     * failure shows the invalid-email toast.
     */
    private void showForgotPasswordDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final StyleableEditText input = (StyleableEditText) (View.inflate(getActivity(), R.layout.styled_edittext, null));

        builder.setPositiveButton(R.string.submit_bold, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {

                String email = input.getText().toString();
                ApiClient.getClient().forgotPassword(email, new BaseCallback() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        if (isAdded())
                            DialogUtils.createResetPasswordConfirmationDialog(getActivity()).show();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Unlike the sign-in callbacks, this one does not call super.failure, so
                        // the toast is the only response to an error.
                        if (isAdded())
                            Toast.makeText(getActivity(), R.string.invalid_email, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        // A null listener means Cancel just dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);

        builder.setTitle(R.string.forgot_password);

        builder.setMessage(R.string.forgot_password_text);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);

        builder.setView(input);

        AlertDialog dialog = builder.create();
        // The window exists only after create(), and the soft input mode must be set before show
        // so the keyboard opens with the dialog.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

    }
}
