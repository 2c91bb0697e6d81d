/*
 * Base for story-editing screens. saveUser hides the keyboard, copies the text of the et_my_story
 * field into the current user's story and saves that user through UserHelper.
 */
package com.solrelix.highthere.fragments;

import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.solrelix.highthere.R;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.utils.Util;

public abstract class MyStoryFragment extends Fragment {

    /**
     * Must be called while the fragment's view exists, since the field is looked up through
     * getView().
     */
    protected void saveUser() {

        EditText et = (EditText) getView().findViewById(R.id.et_my_story);

        Util.hideSoftKeyboard(getActivity(), et);

        User user = UserHelper.getCurrentUser();
        String myStory = et.getText().toString();
        user.setMy_story(myStory);
        UserHelper.saveCurrentUser(user);
    }
}
