package com.solrelix.highthere.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookLogin;
import com.google.gson.Gson;
import com.solrelix.highthere.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs in with Facebook and hands the account back to the caller. Started for result with
 * PERMISSIONS_EXTRA (a String[], or one comma-joined String); answers RESULT_OK with
 * FB_USER_KEY_EXTRA, the Facebook user as Gson JSON (e-mail, fb_token, facebookId, first and last
 * name), or RESULT_CANCELED when the user backs out.
 */
public class FBLoginActivity extends BaseActivity {

    public static final String PERMISSIONS_EXTRA = "PERMISSIONS_EXTRA";
    public static final String FB_USER_KEY_EXTRA = "FB_USER_KEY_EXTRA";

    private Dialog mLoginDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cancelled unless the sign-in completes.
        setResult(RESULT_CANCELED);

        mLoginDialog = FacebookLogin.logIn(this, getPermissions(), new FacebookLogin.Callback() {
            @Override
            public void onSuccess(FacebookLogin.Result result) {
                User user = new User();
                user.setEmail(result.getEmail());
                user.setFirst_name(result.getFirstName());
                user.setLast_name(result.getLastName());
                user.setFacebookId(result.getUserId());
                user.setFb_token(result.getAccessToken());

                Intent data = new Intent();
                data.putExtra(FB_USER_KEY_EXTRA, new Gson().toJson(user));
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onCancel() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing here belongs to a screen that is going away (e.g. rotation); the
        // new screen shows its own.
        if (mLoginDialog != null && mLoginDialog.isShowing()) {
            mLoginDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * HighThereIntroFragment sends a String[]; LoginFragment sends one comma-joined String.
     */
    private List<String> getPermissions() {
        List<String> permissions = new ArrayList<>();
        String[] array = getIntent().getStringArrayExtra(PERMISSIONS_EXTRA);
        if (array == null) {
            String joined = getIntent().getStringExtra(PERMISSIONS_EXTRA);
            array = TextUtils.isEmpty(joined) ? new String[0] : joined.split(",");
        }
        for (String permission : array) {
            if (!permission.trim().isEmpty()) {
                permissions.add(permission.trim());
            }
        }
        return permissions;
    }
}
