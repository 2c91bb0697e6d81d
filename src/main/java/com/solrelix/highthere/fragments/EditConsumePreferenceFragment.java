/*
 * Adapts the consumer-preference screen for profile editing. It inflates an edit layout, routes
 * the four option buttons through a shared click handler that marks the chosen button and saves
 * the preference derived from it, and then asks the host, which must implement HighThereListener,
 * to save the profile.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrelix.highthere.R;
import com.solrelix.highthere.listeners.HighThereListener;

public class EditConsumePreferenceFragment extends ConsumePreferenceFragment implements View.OnClickListener {
    private HighThereListener mProfileUpdatedCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement HighThereListener; this fails fast at attach time instead of
            // at the first click.
            mProfileUpdatedCallback = (HighThereListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement  HighThereListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so saveUser must only run while attached because it dereferences this
        // field without a check.
        mProfileUpdatedCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated with a null parent, so it is not attached to the container here.
        View rootView = inflater.inflate(R.layout.edit_consume_preference_layout, null);

        rootView.findViewById(R.id.bt_consumer_preference_smoking).setOnClickListener(this);
        rootView.findViewById(R.id.bt_consumer_preference_vapor).setOnClickListener(this);
        rootView.findViewById(R.id.bt_consumer_preference_edibles).setOnClickListener(this);
        rootView.findViewById(R.id.bt_consumer_preference_all).setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onClick(View v) {
        // Each option marks its button first, then saves the preference string that
        // getPreferenceFromView maps from the same id.
        switch (v.getId()) {
            case R.id.bt_consumer_preference_smoking:
            case R.id.bt_consumer_preference_vapor:
            case R.id.bt_consumer_preference_edibles:
            case R.id.bt_consumer_preference_all:
                setSelection(v.getId());
                saveUser(getPreferenceFromView(v.getId()));
                break;
        }

    }

    @Override
    public void saveUser(String prefences) {
        super.saveUser(prefences);
        mProfileUpdatedCallback.saveProfile();
    }
}
