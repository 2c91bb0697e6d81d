/*
 * Base for interest-picker fragments whose layout has six interest buttons, each tied to a
 * localized label string in both directions. Selection lives in two places, the buttons' selected
 * state and mInterestList. onResume restores both from the current user's stored interests,
 * subclasses call toggleSelection on clicks, and saveUser writes the list back as one comma-joined
 * string.
 */
package com.solrelix.highthere.fragments;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.solrelix.highthere.R;
import com.solrelix.highthere.model.UniqueArrayList;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.UserHelper;

import java.util.List;

public abstract class InterestsFragment extends Fragment implements View.OnClickListener {

    /**
     * Shared by loadSelection and toggleSelection and never cleared here, so each onResume adds
     * the stored names again to this same instance.
     */
    protected List<String> mInterestList = new UniqueArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
        loadSelection();
    }

    private void loadSelection() {
        // A null array, when the user has no interests, leaves the buttons and the list unchanged.
        String interests[] = UserHelper.getCurrentUser().getInterestList();

        if (interests != null) {
            for (String interest : interests) {
                // A stored name that matches none of the six labels (saved under another
                // language, say) has no button to select, but stays in the list.
                View view = getViewFromInterest(interest);
                if (view != null) {
                    view.setSelected(true);
                }
                mInterestList.add(interest);
            }
        }

    }

    /**
     * Matches the name against each label ignoring case, so a stored name that differs from the
     * music label only in case still finds bt_music. Returns null with no view or no match.
     */
    public View getViewFromInterest(String interest) {

        if (getView() != null) {
            if (interest.equalsIgnoreCase(getString(R.string.food))) {
                return getView().findViewById(R.id.bt_food);
            } else if (interest.equalsIgnoreCase(getString(R.string.gaming))) {
                return getView().findViewById(R.id.bt_gaming);
            } else if (interest.equalsIgnoreCase(getString(R.string.outdoors))) {
                return getView().findViewById(R.id.bt_outdoors);
            } else if (interest.equalsIgnoreCase(getString(R.string.tv_movies))) {
                return getView().findViewById(R.id.bt_tv_movies);
            } else if (interest.equalsIgnoreCase(getString(R.string.music))) {
                return getView().findViewById(R.id.bt_music);
            } else if (interest.equalsIgnoreCase(getString(R.string.culture))) {
                return getView().findViewById(R.id.bt_culture);
            }
        }

        return null;
    }

    /**
     * Returns "" for an id outside the six buttons and null when there is no view; toggleSelection
     * passes either value on to the list.
     */
    public String getInterestFromView(int viewId) {

        String interest = "";
        if (getView() != null) {
            switch (viewId) {
                case R.id.bt_outdoors:
                    interest = getString(R.string.outdoors);
                    break;
                case R.id.bt_music:
                    interest = getString(R.string.music);
                    break;
                case R.id.bt_tv_movies:
                    interest = getString(R.string.tv_movies);
                    break;
                case R.id.bt_culture:
                    interest = getString(R.string.culture);
                    break;
                case R.id.bt_gaming:
                    interest = getString(R.string.gaming);
                    break;
                case R.id.bt_food:
                    interest = getString(R.string.food);
                    break;
            }
        } else {
            interest = null;
        }

        return interest;
    }


    protected void saveUser() {

        User user = UserHelper.getCurrentUser();
        // Joins the labels with commas, so a list holding labels A and B is saved as "A,B".
        user.setInterests(TextUtils.join(",", mInterestList));
        UserHelper.saveCurrentUser(user);

    }

    /**
     * The flipped state decides the change: a newly selected button adds its label, and a
     * deselected one removes it.
     */
    protected void toggleSelection(View view) {
        view.setSelected(!view.isSelected());

        if (view.isSelected()) {
            mInterestList.add(getInterestFromView(view.getId()));
        } else {
            mInterestList.remove(getInterestFromView(view.getId()));
        }
    }
}
