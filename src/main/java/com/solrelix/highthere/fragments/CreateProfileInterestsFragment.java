/*
 * Runs the interests step of profile creation: six interest buttons are toggled on and off, and a
 * Next button is enabled only while at least one of them is selected. Selection toggling and
 * `saveUser` come from `InterestsFragment`. This class adds the Next button's enabled state and
 * the hand-off to the host activity, which must implement `CreateProfileListener`. On Next it logs
 * an analytics event, saves, and asks the host to move on.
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

public class CreateProfileInterestsFragment extends InterestsFragment implements View.OnClickListener {
	
	/**
	 * Host activity set in `onAttach` and cleared in `onDetach`, so it is null whenever the
	 * fragment is not attached.
	 */
	private CreateProfileListener mCallback;
	
	public CreateProfileInterestsFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// A host that does not implement the listener fails here at attach time with a readable
		// message, not later when Next is pressed.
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
		// Inflated with no parent, so the layout's root layout parameters are not applied from
		// `container`.
		View rootView = inflater.inflate(R.layout.create_account_interests_layout, null);

    	rootView.findViewById(R.id.bt_food).setOnClickListener(this);
    	rootView.findViewById(R.id.bt_gaming).setOnClickListener(this);
    	rootView.findViewById(R.id.bt_culture).setOnClickListener(this);
    	rootView.findViewById(R.id.bt_tv_movies).setOnClickListener(this);
    	rootView.findViewById(R.id.bt_outdoors).setOnClickListener(this);
    	rootView.findViewById(R.id.bt_music).setOnClickListener(this);
		
		// Every newly created view starts with no interest selected. `onResume` then sets Next to
		// match.
		rootView.findViewById(R.id.bt_food).setSelected(false);
		rootView.findViewById(R.id.bt_gaming).setSelected(false);
		rootView.findViewById(R.id.bt_culture).setSelected(false);
		rootView.findViewById(R.id.bt_tv_movies).setSelected(false);
		rootView.findViewById(R.id.bt_outdoors).setSelected(false);
		rootView.findViewById(R.id.bt_music).setSelected(false);
        rootView.findViewById(R.id.bt_interests_next).setOnClickListener(this);

		return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after the view is in the activity's hierarchy, which `checkNextButton` needs
        // because it searches from the activity.
        checkNextButton();
    }
    
    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
        case R.id.bt_food:
        case R.id.bt_gaming:
        case R.id.bt_culture:
        case R.id.bt_tv_movies:
        case R.id.bt_outdoors:
        case R.id.bt_music:
            toggleSelection(view);
            break;

        case R.id.bt_interests_next:
            FlurryAgent.logEvent("Onboarding: Interests");

            // Saving happens before the host is told to advance, so the next page sees the stored
            // data.
            saveUser();

            mCallback.onProceedToNextPage();
            break;
        }
    }

    @Override
    protected void toggleSelection(View view) {
        super.toggleSelection(view);

        // Turning a button on can only enable Next. Turning one off requires rechecking all six;
        // e.g. deselecting food while gaming is still on keeps Next enabled.
        if(view.isSelected()) {
            getActivity().findViewById(R.id.bt_interests_next).setEnabled(true);
        } else {
            checkNextButton();
        }
    }
    
    private void checkNextButton() {
        // Searches from the activity rather than this fragment's view, so it only works while this
        // fragment's layout is attached to the activity.
        boolean isEnabled = getActivity().findViewById(R.id.bt_food).isSelected()||
                getActivity().findViewById(R.id.bt_gaming).isSelected() ||
                getActivity().findViewById(R.id.bt_outdoors).isSelected() ||
                getActivity().findViewById(R.id.bt_tv_movies).isSelected() ||
                getActivity().findViewById(R.id.bt_culture).isSelected() ||
                getActivity().findViewById(R.id.bt_music).isSelected();

        getActivity().findViewById(R.id.bt_interests_next).setEnabled(isEnabled);
    }
}
