/*
 * Lets the user pick interests from six category buttons and store them on the current user.
 * onAttach keeps the host activity as a HighThereListener, and onCreateView wires the six category
 * buttons and the save button to onClick and starts an empty interest list. Category taps go to
 * the inherited toggleSelection, and the save button runs saveUser. saveUser joins the list into
 * one comma-separated string, saves the user through UserHelper and then tells the host through
 * saveProfile. The callback is cleared in onDetach, so saving depends on the fragment still being
 * attached.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solrelix.highthere.R;
import com.solrelix.highthere.listeners.HighThereListener;
import com.solrelix.highthere.model.UniqueArrayList;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.UserHelper;

/**
 * Fragment to edit user interests
 */
public class EditInterestsFragment extends InterestsFragment implements View.OnClickListener {

    private HighThereListener mProfileUpdatedCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails when the host activity does not implement HighThereListener; the
            // exception is rethrown with the activity's name so the wrong host is easy to spot.
            mProfileUpdatedCallback = (HighThereListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement  HighThereListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mProfileUpdatedCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.edit_interests_layout, null);

        v.findViewById(R.id.bt_food).setOnClickListener(this);
        v.findViewById(R.id.bt_gaming).setOnClickListener(this);
        v.findViewById(R.id.bt_culture).setOnClickListener(this);
        v.findViewById(R.id.bt_tv_movies).setOnClickListener(this);
        v.findViewById(R.id.bt_outdoors).setOnClickListener(this);
        v.findViewById(R.id.bt_music).setOnClickListener(this);
        v.findViewById(R.id.bt_interests_save).setOnClickListener(this);

        // The list is rebuilt every time the view is created, so selections start empty rather
        // than from the interests already stored on the user.
        mInterestList =  new UniqueArrayList<String>();

        return v;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bt_interests_save:
                saveUser();
                break;
            case R.id.bt_outdoors:
            case R.id.bt_music:
            case R.id.bt_tv_movies:
            case R.id.bt_culture:
            case R.id.bt_gaming:
            case R.id.bt_food:
                toggleSelection(v);
                break;
            default:
                // nothing
        }
    }

    /* (non-Javadoc)
    * @see com.solrelix.highthere.fragments.InterestsFragment#saveUser()
    */
    @Override
    protected void saveUser() {

        // A null or empty list only shows a toast and nothing is saved, so a user cannot store an
        // empty interest string.
        if (mInterestList == null || mInterestList.isEmpty()) {

            Toast.makeText(getActivity(), R.string.invalid_interest_message, Toast.LENGTH_LONG)
                    .show();

        } else {

            User user = UserHelper.getCurrentUser();

            // Entries are joined in list order with no spaces, for example a list holding a and b
            // becomes "a,b".
            String interests = TextUtils.join(",", mInterestList);
            user.setInterests(interests);

            UserHelper.saveCurrentUser(user);

            // The host is notified only after the user has been saved through UserHelper, so it
            // sees the updated interests.
            mProfileUpdatedCallback.saveProfile();
        }
    }
}
