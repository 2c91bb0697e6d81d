/*
 * Adapts the energy-level screen for profile editing. Low, medium and high buttons save the chosen
 * level and mark it selected, while the info button only shows an explanation; each save is
 * followed by a profile save through the host's HighThereListener, which onAttach requires.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrelix.highthere.R;
import com.solrelix.highthere.listeners.HighThereListener;

public class EditEnergyLevelFragment extends EnergyLevelFragment implements View.OnClickListener {

    private HighThereListener mProfileUpdatedCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement HighThereListener; a host without it fails at attach time.
            mProfileUpdatedCallback = (HighThereListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement  HighThereListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the callback is null, so saveUser must not be reached from a detached
        // fragment.
        mProfileUpdatedCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so it is not attached to the container here.
        View rootView = inflater.inflate(R.layout.edit_energy_level_layout, null);

        rootView.findViewById(R.id.bt_low_energy).setOnClickListener(this);
        rootView.findViewById(R.id.bt_med_energy).setOnClickListener(this);
        rootView.findViewById(R.id.bt_high_energy).setOnClickListener(this);
        rootView.findViewById(R.id.bt_energy_level_more_info).setOnClickListener(this);

        return rootView;
    }

    /**
     * when clicked on, the chosen energy level is saved and the profile is updated
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The info button neither saves nor changes the selection.
            case R.id.bt_energy_level_more_info:
                showMoreInfo();
                break;
            case R.id.bt_low_energy:
                // The stored energy value is the text of the string resource, so the saved value
                // depends on those resources; the save happens before the button is marked
                // selected.
                saveUser(this.getString(R.string.low));
                setSelection(v.getId());
                break;
            case R.id.bt_med_energy:
                saveUser(this.getString(R.string.medium));
                setSelection(v.getId());
                break;
            case R.id.bt_high_energy:
                saveUser(this.getString(R.string.high));
                setSelection(v.getId());
                break;
        }
    }

    @Override
    protected void saveUser(String energy) {
        super.saveUser(energy);
        mProfileUpdatedCallback.saveProfile();
    }
}
