/*
 * Onboarding screen that asks how the user consumes, reusing ConsumePreferenceFragment for
 * selection and saving. A tap on any of the four choices logs an analytics event, marks the
 * choice, saves it and then asks the host activity, which must implement CreateProfileListener, to
 * move to the next page.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.solrelix.highthere.R;
import com.solrelix.highthere.listeners.CreateProfileListener;

/**
 * Class is used to display and control the user's consume preference
 * Reuses {@link ConsumePreferenceFragment}
 * */
public class CreateProfileConsumePreferenceFragment extends ConsumePreferenceFragment implements View.OnClickListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; onClick relies on it being set.
     */
    private CreateProfileListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // A host that does not implement the listener fails at attach time, with a message
            // naming the activity, rather than at the first tap.
            mCallback = (CreateProfileListener) activity;
        }catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CreateProfileListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.create_account_consume_preference_layout, null);

        rootView.findViewById(R.id.bt_consumer_preference_smoking).setOnClickListener(this);
        rootView.findViewById(R.id.bt_consumer_preference_vapor).setOnClickListener(this);
        rootView.findViewById(R.id.bt_consumer_preference_edibles).setOnClickListener(this);
        rootView.findViewById(R.id.bt_consumer_preference_all).setOnClickListener(this);

        return rootView;
    }

    /****************
     * VIEW.ONCLICKLISTENER
     ******************/
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.bt_consumer_preference_smoking:
            case R.id.bt_consumer_preference_vapor:
            case R.id.bt_consumer_preference_edibles:
            case R.id.bt_consumer_preference_all:
                FlurryAgent.logEvent("Onboarding: Consumption");
                // Saving comes before onProceedToNextPage, so the choice is stored before the page
                // changes.
                setSelection(v.getId());
                saveUser(getPreferenceFromView(v.getId()));
                mCallback.onProceedToNextPage();
                break;
        }
    }
}
