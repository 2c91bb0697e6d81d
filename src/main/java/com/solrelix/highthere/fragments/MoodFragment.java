/*
 * Lets the user pick one of three statuses and saves it. A click writes the status into the stored
 * current user, logs a Flurry event with the status and coordinates, and disables all three
 * buttons. In edit mode the user is only saved locally and the host's saveProfile is called.
 * Otherwise the fragment also fetches an AES key, encrypts the coordinates and sends the whole
 * profile to the server. MoodCallback then opens MeetPeopleFragment on success or re-enables the
 * buttons on failure. The host must implement HighThereListener, and edit mode comes from the
 * "edit_mode" argument.
 */
package com.solrelix.highthere.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.listeners.HighThereListener;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.AESCallBack;
import com.solrelix.highthere.utils.HighThereAES;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.views.CircularImageView;
import com.solrelix.highthere.views.StyleableTextView;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MoodFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "MoodFragment";

    private StyleableTextView goOut;
    private StyleableTextView stayIn;
    private StyleableTextView chat;

    private CircularImageView profilePic;

    private ProgressDialog mProgress;
    private Callback mCallback;
    /**
     * Set only from the arguments in setArguments, and false when "edit_mode" is absent. It
     * decides whether a click stays local or goes to the server.
     */
    private boolean mEditMode;
    private HighThereListener mProfileUpdatedCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // Fails at attach time if the host does not implement HighThereListener, naming the
            // host in the message.
            mProfileUpdatedCallback = (HighThereListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement  HighThereListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mProfileUpdatedCallback = null;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mEditMode = args.getBoolean("edit_mode", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.mood_layout, container, false);

        goOut = (StyleableTextView)rootView.findViewById(R.id.bt_go_out);
        goOut.setOnClickListener(this);
        stayIn = (StyleableTextView)rootView.findViewById(R.id.bt_stay_in);
        stayIn.setOnClickListener(this);
        chat = (StyleableTextView)rootView.findViewById(R.id.bt_chat);
        chat.setOnClickListener(this);
        profilePic = (CircularImageView)rootView.findViewById(R.id.iv_profile_pic);
        TextView firstName = (TextView)rootView.findViewById(R.id.tv_user_first_name);
        // Uses the stored user as of view creation; unlike the picture, the name is not refreshed
        // on resume.
        firstName.setText(UserHelper.getCurrentUser().getFirst_name());
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        User user = UserHelper.getCurrentUser();
        // Reloaded on every resume, so a picture changed elsewhere shows when the user returns
        // here.
        user.loadImage(profilePic);
    }

    @Override
    public void onClick(View view) {
        //save off the user to shared prefs
        final User user = UserHelper.getCurrentUser();
        // Only these three buttons are wired to this listener, so one case always sets the status.
        switch (view.getId()){
            case R.id.bt_go_out: {
                user.setStatus(getString(R.string.go_out));
                break;
            }
            case R.id.bt_stay_in: {
                user.setStatus(getString(R.string.stay_in));
                break;
            }
            case R.id.bt_chat: {
                user.setStatus(getString(R.string.chat));
                break;
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put("wantsTo", user.getStatus());
        // The coordinates are joined by one space, so latitude "40.7" and longitude "-74.0" give
        // "40.7 -74.0".
        params.put("latlong", user.getLatitude()+" "+user.getLongitude());
        FlurryAgent.logEvent("Status", params);

        // Disabled so a second tap cannot start another save. Only MoodCallback.failure turns them
        // back on, so in edit mode they stay disabled.
        goOut.setEnabled(false);
        stayIn.setEnabled(false);
        chat.setEnabled(false);

        // The dialog is created once, on the first click.
        if (mProgress == null) {
            mProgress = new ProgressDialog(getActivity());
            mProgress.setMessage(getString(R.string.loading));
        }

        // Edit mode shows no dialog and sends nothing, and the host decides what happens next
        // through saveProfile.
        if (mEditMode) {
            //just edit the mode, you don't need to call the server
            UserHelper.saveCurrentUser(user);
            mProfileUpdatedCallback.saveProfile();
        } else {
            mProgress.show();
            saveUser(user);
        }
    }

    /**
     * Saves locally first, so the chosen status is kept on the device whether or not the server
     * call succeeds. Each save creates a new HighThereAES and shares it with the callback through
     * setHighThereAES.
     */
    private void saveUser(final User user){
        UserHelper.saveCurrentUser(user);
        final HighThereAES highThereAES = new HighThereAES();
        AESCallBack callback = new MoodCallback();
        callback.setHighThereAES(highThereAES);

        // The listener is set before getKey() so the readiness result has a receiver. Nothing is
        // sent when isReady is false or the coordinates can't be encrypted; the callback then
        // fails as the request would.
        highThereAES.setmAESListener(new HighThereAES.AESListener() {
            @Override
            public void onKeyReady(boolean isReady) {
                if (isReady) {
                    Map<String, String> latlng = new HashMap<>();
                    latlng.put(HighThereAES.LATITUDE, user.getLatitude());
                    latlng.put(HighThereAES.LONGITUDE, user.getLongitude());

                    try {
                        // The returned map replaces the plain one and is read back under the same
                        // LATITUDE and LONGITUDE keys.
                        latlng = highThereAES.encryptLatLgn(latlng);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                        callback.failure(RetrofitError.unexpectedError(null, e));
                        return;
                    }

                    String elat = latlng.get(HighThereAES.LATITUDE);
                    String elng = latlng.get(HighThereAES.LONGITUDE);

                    // Sends the full stored profile, not just the status. Only the coordinates are
                    // encrypted, and the AES helper's getAppResult is sent along with them.
                    ApiClient.getClient().updateProfile(
                            user.getEnergy_level(),
                            user.getIngestion_method(),
                            user.getInterests(),
                            user.getStatus(),
                            elat,
                            elng,
                            user.getMy_story(),
                            user.getBirth_date(),
                            highThereAES.getAppResult(), callback);
                } else {
                    callback.failure(RetrofitError.networkError(null, new IOException("No key")));
                }

            }
        });

        // Starts key retrieval; the listener set above receives the outcome in onKeyReady.
        highThereAES.getKey();


    }

    /**
     * isAdded guards against a detached fragment, and the catch covers a commit made after state
     * has been saved, which throws IllegalStateException. In either case the screen does not
     * change.
     */
    private void showConnectScreen(){
        Fragment fragment = new MeetPeopleFragment();

        try {
            if (isAdded()){
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, fragment, MeetPeopleFragment.TAG)
                        .commit();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void showJointScreen(){
        Fragment fragment = new DailyJointsFragment();

        try {
            if (isAdded()){
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, fragment, DailyJointsFragment.TAG)
                        .commit();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every outcome of saveUser ends here: the server response, a missing key or an encryption
     * error.
     */
    private class MoodCallback extends AESCallBack {
        @Override
        public void success(JsonElement jsonObject, Response response) {
            // showConnectScreen runs even when the fragment is detached, since it makes its own
            // isAdded check.
            if (isAdded()){
                mProgress.dismiss();
            }
            showConnectScreen();
        }

        @Override
        public void failure(RetrofitError error) {
            super.failure(error);
            // The buttons are found through getView after a null check, so nothing is touched once
            // the view is gone.
            if (isAdded() && getView() != null) {
                mProgress.dismiss();

                getView().findViewById(R.id.bt_go_out).setEnabled(true);
                getView().findViewById(R.id.bt_stay_in).setEnabled(true);
                getView().findViewById(R.id.bt_chat).setEnabled(true);

            }
        }
    }

    private void backToProfile() {
        getActivity().onBackPressed();

    }
}
