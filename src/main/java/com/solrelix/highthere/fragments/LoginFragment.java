/*
 * Shows the login choices and routes each button: sign-in swaps in SignInFragment, account
 * creation opens CreateAccountActivity, and Facebook login opens FBLoginActivity for a result.
 * That result carries a user as JSON. The fragment gives it the stored coordinates, saves it and
 * signs in to the server with its email and token. On success the cookie string from the response
 * goes to the host through LoginListener.onSignIn, so the host activity must implement
 * LoginListener.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.CreateAccountActivity;
import com.solrelix.highthere.activities.FBLoginActivity;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.listeners.LoginListener;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.utils.Util;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginFragment extends Fragment implements View.OnClickListener {

    private LoginListener mCallback;
    private ProgressDialog mProgress;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the host is not a LoginListener, rethrowing with the host's
            // name in the message.
            mCallback = (LoginListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MeetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the sign-in success path checks isAdded before using it.
        mCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login_layout, null);
        rootView.findViewById(R.id.bt_create_account).setOnClickListener(this);
        rootView.findViewById(R.id.bt_facebook_login).setOnClickListener(this);
        rootView.findViewById(R.id.bt_login).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // One dialog is kept across resumes, and only its message is reset here.
        if (mProgress == null) {
            mProgress = new ProgressDialog(getActivity());
        }
        mProgress.setMessage(getString(R.string.loading));

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_login: {
                doLogin();
                break;
            }

            case R.id.bt_create_account: {
                createAccount();
                break;
            }

            case R.id.bt_facebook_login: {
                facebookLogin();
                break;
            }
        }
    }

    private void doLogin() {

        // Added to the back stack, so Back returns to this screen from SignInFragment.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new SignInFragment())
                .addToBackStack("")
                .commit();
    }

    private void createAccount() {
        Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
        startActivity(intent);
    }

    private void facebookLogin() {
        FlurryAgent.logEvent("Login with Facebook: Start");
        Intent intent = new Intent(getActivity(), FBLoginActivity.class);
        // The permission list is one comma-separated string.
        intent.putExtra(FBLoginActivity.PERMISSIONS_EXTRA, "email,user_photos,user_birthday");
        // The request code is 200. onActivityResult checks only the result code and the user
        // extra, not this code.
        startActivityForResult(intent, 200);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, or an OK result without the user extra, does nothing: no dialog and
        // no request.
        if (resultCode == Activity.RESULT_OK) {
            if (data.hasExtra(FBLoginActivity.FB_USER_KEY_EXTRA)) {
                //need to hold this until we sign in
                Gson gson = new Gson();
                // Gson maps the JSON string onto User by field name.
                User user = gson.fromJson(data.getStringExtra(FBLoginActivity.FB_USER_KEY_EXTRA), User.class);
                Log.d("FACEBOOK", user.getFirst_name());

                // The parsed user takes the latitude and longitude of the stored current user, so
                // saving it below keeps the known location. A current user must already be stored,
                // since the result of getCurrentUser is dereferenced.
                User currentUser = UserHelper.getCurrentUser();
                user.setLatitude(currentUser.getLatitude());
                user.setLongitude(currentUser.getLongitude());

                // Saved before the request, so the stored user is the Facebook one even when
                // sign-in then fails.
                UserHelper.saveCurrentUser(user);
                // The result can come before onResume, when a recreated fragment has no dialog yet.
                if (mProgress == null) {
                    mProgress = new ProgressDialog(getActivity());
                    mProgress.setMessage(getString(R.string.loading));
                }
                mProgress.show();
                ApiClient.getClient().signInFacebook(user.getEmail(), user.getFb_token(), new BaseCallback() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        // Logged even when the fragment is no longer added.
                        FlurryAgent.logEvent("Login with Facebook: Complete");
                        // The response can arrive after the fragment is detached, when mCallback
                        // is null. In that case nothing more is done.
                        if (isAdded()) {
                            mProgress.dismiss();
                            Log.d("FACEBOOK", "LOGIN SUCCESSFUL");
                            Log.d("RESPONSE", response.toString());
                            // The auth value is built from the response's cookies and handed to
                            // the host.
                            String auth = Util.getCookieString(response);
                            mCallback.onSignIn(auth);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // BaseCallback's own failure handling runs first, and the dialog is
                        // dismissed only while the fragment is attached.
                        super.failure(error);
                        if (isAdded()) {
                            mProgress.dismiss();
                        }
                    }
                });
            }
        }
    }
}
