/*
 * Runs the final "my story" step of profile creation. A text box shows a live count of characters
 * remaining, and a Complete button finishes onboarding. The host activity must implement
 * `CreateProfileListener`; it is held only between attach and detach. Pressing Complete with an
 * empty story shows a toast. Otherwise it logs an analytics event, calls the inherited `saveUser`,
 * and tells the host to finish. Focusing the text box scrolls its scroll view to the bottom.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.solrelix.highthere.R;
import com.solrelix.highthere.listeners.CreateProfileListener;

public class CreateProfileMyStoryFragment extends MyStoryFragment implements View.OnClickListener, View.OnFocusChangeListener{
    private CreateProfileListener mCallback;

    public CreateProfileMyStoryFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (CreateProfileListener) activity;
        } catch (ClassCastException e) {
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
        // Inflated with no parent, so the layout's root layout parameters are not taken from
        // `container`.
        View rootView = inflater.inflate(R.layout.create_account_my_story_layout, null);

        rootView.findViewById(R.id.bt_complete_profile).setOnClickListener(this);
        EditText myStoryEditText = (EditText) rootView.findViewById(R.id.et_my_story);
        myStoryEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text changes can arrive when the fragment is not added, and then `getResources`
                // or `getView` would fail, so the counter is only updated while added.
                if (isAdded()) {
                    int maxLength = getResources().getInteger(R.integer.story_max_length);
                    TextView charCounter = (TextView) getView().findViewById(R.id.tv_char_counter);
                    // Remaining count is the limit minus the current length; e.g. with a limit of
                    // 200 and 50 characters typed it shows 150. It goes negative if the text
                    // exceeds the limit.
                    charCounter.setText(Integer.toString(maxLength - s.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        myStoryEditText.setOnFocusChangeListener(this);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_complete_profile:
                EditText myStoryEditText = (EditText) getView().findViewById(R.id.et_my_story);
                String myStory = myStoryEditText.getText().toString();
                // Only an empty string is rejected; a story of just spaces passes this check.
                if(!myStory.isEmpty()) {
                    FlurryAgent.logEvent("Onboarding: My Story");

                    saveUser();

                    // Called after `saveUser`, so the host finishes only once the story has been
                    // saved.
                    mCallback.onFinish();
                } else {
                    Toast.makeText(getActivity(), R.string.write_something, Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The `getView` check avoids a crash if focus changes after the view is gone.
        if(hasFocus && getView() != null) {
            final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.my_story_scroll_view);
            // The scroll runs 150 ms later instead of inside the focus callback, using the
            // `ScrollView` captured now.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }, 150);
        }
    }
}
