package com.solrelix.highthere.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.solrelix.highthere.R;
import com.solrelix.highthere.listeners.DrawerToggleListener;
import com.solrelix.highthere.utils.HighTherePrefs;

/**
 * Notification settings: one switch for showing push notifications, stored per user in
 * HighTherePrefs, where the GCM services read it before posting a notification.
 */
public class PreferencesFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private DrawerToggleListener mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The toolbar's menu icon opens the host's drawer.
            mCallback = (DrawerToggleListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DrawerToggleListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_preferences, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.preferences_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.openDrawer();
                }
            }
        });

        SwitchCompat showNotifications = (SwitchCompat) rootView.findViewById(R.id.switch_show_notifications);
        // The stored value is shown before the listener is set, so showing it writes nothing.
        showNotifications.setChecked(HighTherePrefs.getShowNotifications());
        showNotifications.setOnCheckedChangeListener(this);

        return rootView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_show_notifications:
                HighTherePrefs.setShowNotifications(isChecked, true);
                // The first call for a user only marks the launch and turns notifications on,
                // whatever is asked; the second call stores the user's choice.
                if (HighTherePrefs.getShowNotifications() != isChecked) {
                    HighTherePrefs.setShowNotifications(isChecked, true);
                }
                break;
        }
    }
}
