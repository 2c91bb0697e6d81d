/*
 * Lets the user edit their story in a text field, with a live counter of remaining characters, and
 * save it. onCreateView hides the read-only story text and adds a TextWatcher that updates the
 * counter on every change. onResume fills the field from the current user only when it is empty,
 * and the save button runs saveUser, which rejects blank text, delegates to the inherited saveUser
 * and then tells the host through saveProfile.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelix.highthere.R;
import com.solrelix.highthere.listeners.HighThereListener;
import com.solrelix.highthere.utils.UserHelper;

/**
 * This class provides an interface to edit the user's story
 */
public class EditMyStoryFragment extends MyStoryFragment implements View.OnClickListener {

    private HighThereListener mProfileUpdatedCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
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
        View v = inflater.inflate(R.layout.edit_my_story_layout, null);

        v.findViewById(R.id.bt_save_profile).setOnClickListener(this);
        // The read-only story view from the shared layout is hidden so only the editable field is
        // shown.
        v.findViewById(R.id.tv_my_story).setVisibility(View.GONE);

        //Add Text watcher
        EditText et = (EditText) v.findViewById(R.id.et_my_story);
        et.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // getResources and getView fail once the fragment is detached, so text changes
                // arriving then are ignored.
                if(isAdded()) {
                    int maxLength = getResources().getInteger(R.integer.story_max_length);
                    ((TextView) getView().findViewById(R.id.tv_char_counter))
                            .setText(Integer.toString(maxLength - s.length()));
                }

            }
        });

        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        EditText et = (EditText) getView().findViewById(R.id.et_my_story);

        // Filling only an empty field keeps text the user typed before the fragment was paused
        // instead of overwriting it with the stored story.
        if(TextUtils.isEmpty(et.getText().toString())) {
            et.setText(UserHelper.getCurrentUser().getMy_story());
        }
        
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bt_save_profile:
                saveUser();
                break;
            default:
                //nothing
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solrelix.highthere.fragments.MyStoryFragment#saveUser()
     */
    @Override
    protected void saveUser() {
        EditText editStory = (EditText) getView().findViewById(R.id.et_my_story);
        // Trimming makes a story of only spaces count as empty, so it is rejected with a toast.
        String story = editStory.getText().toString().trim();

        if(!story.isEmpty()) {
            // The inherited saveUser runs first and the host is notified afterwards; on blank text
            // neither happens.
            super.saveUser();
            mProfileUpdatedCallback.saveProfile();

        } else {
            Toast.makeText(getActivity(), R.string.write_something, Toast.LENGTH_SHORT).show();
        }
    }

}
