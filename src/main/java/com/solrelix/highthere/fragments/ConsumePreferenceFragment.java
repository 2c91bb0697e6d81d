/*
 * Shared base for screens where the user picks how they consume, backed by four buttons and four
 * string resources that are stored as the current user's ingestion method. On each resume the
 * stored value is matched back to its button and highlighted; subclasses turn a clicked button
 * into its string with getPreferenceFromView and persist it with saveUser. The layout must contain
 * all four button ids, because setSelection looks up every one of them.
 */
package com.solrelix.highthere.fragments;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.solrelix.highthere.R;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.UserHelper;

public abstract class ConsumePreferenceFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();

        // Matched case-insensitively against the same localized strings getPreferenceFromView
        // returns; an empty or unmatched value leaves the buttons unchanged.
        String pref = UserHelper.getCurrentUser().getIngestion_method();

        if(!TextUtils.isEmpty(pref)){
            if(pref.equalsIgnoreCase(getString(R.string.smoking))){
                setSelection(R.id.bt_consumer_preference_smoking);
            }else if(pref.equalsIgnoreCase(getString(R.string.vaporizing))){
                setSelection(R.id.bt_consumer_preference_vapor);
            }else if(pref.equalsIgnoreCase(getString(R.string.edibles))){
                setSelection(R.id.bt_consumer_preference_edibles);
            }else if(pref.equalsIgnoreCase(getString(R.string.all_good))){
                setSelection(R.id.bt_consumer_preference_all);
            }
        }

    }

    /**
     * Edits the current user and writes it back through UserHelper.
     */
    protected void saveUser(String pref) {
        User user = UserHelper.getCurrentUser();
        user.setIngestion_method(pref);
        UserHelper.saveCurrentUser(user);
    }

    protected void setSelection(int viewId) {
        // All four are cleared first so that only the chosen button stays selected.
        getView().findViewById(R.id.bt_consumer_preference_smoking).setSelected(false);
        getView().findViewById(R.id.bt_consumer_preference_vapor).setSelected(false);
        getView().findViewById(R.id.bt_consumer_preference_edibles).setSelected(false);
        getView().findViewById(R.id.bt_consumer_preference_all).setSelected(false);

        getView().findViewById(viewId).setSelected(true);
    }

    protected String getPreferenceFromView(int viewId) {
        String pref = "";

        // Returns an empty string for any id other than the four preference buttons.
        switch(viewId){

            case R.id.bt_consumer_preference_smoking:
                pref = getString(R.string.smoking);
                break;
            case R.id.bt_consumer_preference_vapor:
                pref = getString(R.string.vaporizing);
                break;
            case R.id.bt_consumer_preference_edibles:
                pref = getString(R.string.edibles);
                break;
            case R.id.bt_consumer_preference_all:
                pref = getString(R.string.all_good);
                break;
        }
        return pref;
    }

}
