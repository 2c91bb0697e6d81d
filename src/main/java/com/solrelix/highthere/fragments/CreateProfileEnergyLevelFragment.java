/*
 * Onboarding screen where the user picks a low, medium or high energy level, greeted by the first
 * name and profile picture of the stored current user. Choosing a level saves it through
 * EnergyLevelFragment.saveUser, overridden here to log an analytics event first, and then asks the
 * host CreateProfileListener for the next page. The more-info button only shows extra information.
 */
package com.solrelix.highthere.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.solrelix.highthere.R;
import com.solrelix.highthere.listeners.CreateProfileListener;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.UserHelper;

public class CreateProfileEnergyLevelFragment extends EnergyLevelFragment implements View.OnClickListener{

    private final static String TAG= "CREATE_PROFILE";
    /**
     * Host activity, set in onAttach and cleared in onDetach; onClick relies on it being set.
     */
    private CreateProfileListener mCallback;
    ImageView imageView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // Attaching fails at once if the host does not implement CreateProfileListener.
            mCallback = (CreateProfileListener) context;
        }catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement CreateProfileListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_account_energy_level_layout, null);

        ((TextView) rootView.findViewById(R.id.tv_user_first_name)).setText(UserHelper.getCurrentUser().getFirst_name());

        rootView.findViewById(R.id.bt_low_energy).setOnClickListener(this);
        rootView.findViewById(R.id.bt_med_energy).setOnClickListener(this);
        rootView.findViewById(R.id.bt_high_energy).setOnClickListener(this);
        rootView.findViewById(R.id.bt_energy_level_more_info).setOnClickListener(this);
        // Kept so that onActivityCreated can load the profile picture into it.
        imageView = (ImageView) rootView.findViewById(R.id.profile_pic);

        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        User user = UserHelper.getCurrentUser();
        String imagePath = user.getUrl();
        Log.d(TAG, "PROFILE PIC: "+imagePath);
        // Loads the stored user's picture into the view found in onCreateView, which runs before
        // this callback.
        user.loadImage(imageView);
    }

    /***************
     * VIEW.ONCLICKLISTENER
     ******************/
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.bt_low_energy:
                // Each level saves the matching string resource, so the stored value is the app's
                // text for that level.
                saveUser(getString(R.string.low));
                mCallback.onProceedToNextPage();
                break;
            case R.id.bt_med_energy:
                saveUser(getString(R.string.medium));
                mCallback.onProceedToNextPage();
                break;
            case R.id.bt_high_energy:
                saveUser(getString(R.string.high));
                mCallback.onProceedToNextPage();
                break;
            case R.id.bt_energy_level_more_info:
                // Stays on this page, with no save and no page change.
                showMoreInfo();
                break;
        }
    }

    @Override
    protected void saveUser(String text) {
        // Logs on every level choice, since all three level buttons save through this method.
        FlurryAgent.logEvent("Onboarding: Energy");
        super.saveUser(text);
    }
}
