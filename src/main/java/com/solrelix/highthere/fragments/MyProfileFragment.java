/*
 * Shows the signed-in user's profile (name, verification badge, interests, energy level, status,
 * consumption method, pictures, story and joints list) and sends taps to the matching editing
 * screens. The host activity must implement DrawerToggleListener, which onAttach checks and the
 * menu button uses. onViewCreated starts a background load of the current user; its completion
 * fills every widget, leaves edit mode and may push the birthday screen. Edit mode, held in
 * mIsEditMode, decides which controls are enabled and which pencil icons show. A shared preference
 * flag about video playback decides whether the picture pager autoplays, and each picture refresh
 * clears that flag.
 */
package com.solrelix.highthere.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.adapters.PicturePagerAdapter;
import com.solrelix.highthere.adapters.ProfileJointAdapter;
import com.solrelix.highthere.listeners.DrawerToggleListener;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.utils.HighTherePrefs;
import com.solrelix.highthere.utils.UserHelper;

public class MyProfileFragment extends BaseHighThereFragment implements View.OnClickListener {

	public static final String TAG = "MY_PROFILE_FRAGMENT";
	/**
	 * Argument key read in setArguments; a missing key means not in edit mode.
	 */
	public final static String EDIT_MODE = "EDIT_MODE_ARG";
	/**
	 * Replaced with a new adapter on every updateProfilePic call.
	 */
	private PicturePagerAdapter mAdapter;

	private ViewPager mViewPager;
	/**
	 * True while the profile fields can be edited; updateProfilePic and editProfilePic both read
	 * it.
	 */
	private boolean mIsEditMode;
	/**
	 * Set in onAttach and cleared in onDetach, so the drawer can only be opened while the fragment
	 * is attached.
	 */
	private DrawerToggleListener mCallback;

	LinearLayoutManager mLinearLayout;
	ProfileJointAdapter mProfileJointAdapter;
	RecyclerView mRecyclerView;

	ImageView verificationBadge;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here at attach time, with the
			// activity named in the message.
			mCallback = (DrawerToggleListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement DrawerToggleListener HighThereListener");
		}
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// The flag is captured as soon as arguments are set, before any lifecycle callback runs.
		mIsEditMode = args.getBoolean(EDIT_MODE, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallback = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.my_profile_layout, null);

		View editButton = rootView.findViewById(R.id.bt_edit);
		// Every tappable view shares this fragment as its listener; onClick tells them apart by
		// view id.
		editButton.setOnClickListener(this);

		View menuButton = rootView.findViewById(R.id.bt_menu);
		menuButton.setOnClickListener(this);

		View statusButton = rootView.findViewById(R.id.bt_status);
		statusButton.setOnClickListener(this);

		View energyButton = rootView.findViewById(R.id.bt_energy);
		energyButton.setOnClickListener(this);

		View methodButton = rootView.findViewById(R.id.bt_method);
		methodButton.setOnClickListener(this);

		View myJointsButton = rootView.findViewById(R.id.view_myjoints_btn);
		myJointsButton.setOnClickListener(this);

		View followersButton = rootView.findViewById(R.id.view_followers_btn);
		followersButton.setOnClickListener(this);

		View likes = rootView.findViewById(R.id.likes);
		likes.setOnClickListener(this);

		View storyText = rootView.findViewById(R.id.my_story);
		storyText.setOnClickListener(this);

		View deleteAccountBtn = rootView.findViewById(R.id.bt_delete_account);
		deleteAccountBtn.setOnClickListener(this);

		View firstName = rootView.findViewById(R.id.tv_user_first_name);
		firstName.setOnClickListener(this);

		verificationBadge = (ImageView) rootView.findViewById(R.id.verification_badge);

		mViewPager = (ViewPager) rootView.findViewById(R.id.my_profile_picture_pager);

		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.joints_listview);

		mLinearLayout = new LinearLayoutManager(getActivity().getBaseContext());
		// Auto-measure lets the list size itself to its rows inside the profile layout.
		mLinearLayout.setAutoMeasureEnabled(true);
		mRecyclerView.setLayoutManager(mLinearLayout);
		mRecyclerView.setHasFixedSize(true);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "on ViewCreated ?");
		// Only starts the asynchronous user load; the widgets are filled later, after this method
		// returns.
		updateProfile();

		mProfileJointAdapter = new ProfileJointAdapter(getActivity());
		// Neither preference-button callback has any effect on this screen.
		mProfileJointAdapter.setmListener(new ProfileJointAdapter.ProfileJointAdapterListener() {
			@Override
			public void handlePrefButton(boolean select) {

			}

			@Override
			public void hidePrefButton() {

			}
		});
		mRecyclerView.setAdapter(mProfileJointAdapter);
	}
	
	@Override
	public void onResume() {
		// When the video flag is set, the picture pager is rebuilt from the current user;
		// updateProfilePic then clears the flag.
		if (isAdded() && HighTherePrefs.getVideoOnStack() == true) {
			Log.d(TAG, "on Resume?");
			User currentUser = UserHelper.getCurrentUser();
			updateProfilePic(currentUser);
		}

		if (mProfileJointAdapter != null) {
			// Reloads the joints list for the current user on every resume, so edits made on other
			// screens show up on return.
			mProfileJointAdapter.loadAdapterForUser(UserHelper.getCurrentUserId(), true);
		}

		super.onResume();
		// Returning to this screen always leaves it out of edit mode.
		if (mIsEditMode) {
			setEditMode(false);
		}
	}

	/**
	 * Shows the stored story, or the empty-state text when the story is null or empty.
	 */
	private void updatedMyStory(User user) {
		TextView tvStory = (TextView) getView().findViewById(R.id.tv_my_story);
		String story = user.getMy_story();
		if (!TextUtils.isEmpty(story)) {
			tvStory.setText(story);
		} else {
			tvStory.setText(R.string.my_story_empty_state);
		}
	}

	@Override
	public void onPause() {
		if (isAdded()) {
		}
		super.onPause();
	}
	private void updateProfile() {
		// The user is fetched in doInBackground, off the main thread; onPostExecute runs on the
		// main thread, where the views can be touched.
		AsyncTask<Void, Void, User> task = new AsyncTask<Void, Void, User>() {

			@Override
			protected User doInBackground(Void... params) {
				return UserHelper.getCurrentUser();
			}

			@Override
			protected void onPostExecute(User user) {
				// If the fragment left the screen before the user loaded, the widget updates are
				// skipped.
				if(isAdded() && getView() != null) {
					((TextView) getView().findViewById(R.id.tv_user_first_name)).setText(user.getFirst_name());

					// The badge is shown only for a verified user and is removed from layout
					// otherwise.
					if (user.getVerified()) {
						verificationBadge.setVisibility(View.VISIBLE);
					} else {
						verificationBadge.setVisibility(View.GONE);
					}
					Log.d(TAG, "update Profile?");
					updateInterests(user);
					updateEnergyLevel(user);
					updateStatus(user);
					updateConsumePreference(user);
					updateProfilePic(user);
					updatedMyStory(user);
					// Runs after all field updates, so every editable control ends up disabled and
					// without pencil icons.
					setEditMode(false);
					
					// A null or empty birth date pushes the birthday screen over this one.
					checkBirthday(user.getBirth_date());
					
					super.onPostExecute(user);
				}
			}
		};
		task.execute();
	}

	/**
	 * With no image list, the pager gets a single page built from getUrl(). With a list, it gets
	 * every URL, the current user id and the autoplay choice. Example: a null list and a set url
	 * give a one-page pager.
	 */
	private void updateProfilePic(User user) {
		if (user != null) {
			mAdapter = new PicturePagerAdapter(getChildFragmentManager());
			if (user.getImageUrls() == null) {
				String[] image = {user.getUrl()};
				mAdapter.setImages(image);
			} else {
				mAdapter.setImages(user.getImageUrls());
				// The current user id is turned into an Integer through its string form.
				mAdapter.setUser(Integer.valueOf("" + UserHelper.getCurrentUserId()));
				//if a video is playing in the grid or the stack, don't autoplay here again
				if(HighTherePrefs.getVideoOnStack() == false){
					// Autoplay is on only when the video flag is false.
					mAdapter.setAutoPlay(true);
					Log.d(TAG, "auto play true");
				}else{
					mAdapter.setAutoPlay(false);
					Log.d(TAG, "auto play false");
				}
			}
			mAdapter.notifyDataSetChanged();
			// The new adapter is attached and the pager is reset to its first page.
			mViewPager.setAdapter(mAdapter);
			mViewPager.setCurrentItem(0);

			// The picture edit icon is shown here only in edit mode; setEditMode hides it again.
			if (mIsEditMode) {
				getView().findViewById(R.id.edit_picture_icon).setVisibility(View.VISIBLE);
			}

			//stop flag at the end
			HighTherePrefs.setVideoOnStack(false);
		}
	}

	/**
	 * Compares the energy level, ignoring case, with the localized high, medium and low strings,
	 * and shows the matching icon and label. If nothing matches, the button still becomes visible,
	 * with empty text and no icon.
	 */
	private void updateEnergyLevel(User user) {
		String energyLevel = user.getEnergy_level();
		Drawable drawable = null;

		Button energyButton = ((Button) getView().findViewById(R.id.bt_energy));
		String energyText = "";
		if (user != null && user.getEnergy_level() != null) {
			if (energyLevel.equalsIgnoreCase(getString(R.string.high))) {
				drawable = getResources().getDrawable(R.mipmap.icon_profile_hi_energy);
				energyText = energyText + getString(R.string.high);
			}

			if (energyLevel.equalsIgnoreCase(getString(R.string.medium))) {
				drawable = getResources().getDrawable(R.mipmap.icon_profile_med_energy);
				energyText = energyText + getString(R.string.medium);
			}

			if (energyLevel.equalsIgnoreCase(getString(R.string.low))) {
				drawable = getResources().getDrawable(R.mipmap.icon_profile_low_energy);
				energyText = energyText + getString(R.string.low);
			}

			energyButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
			energyButton.setText(energyText);
			energyButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Matching uses contains, so one status can match several keywords. The labels are then joined
	 * and the icon comes from the last match. Example: a status that holds both the stay-in and
	 * chat texts shows both labels and the chat icon.
	 */
	private void updateStatus(User user) {
		Drawable drawable = null;

		String status = user.getStatus();

		Button statusButton = ((Button) getView().findViewById(R.id.bt_status));
		String statusText = "";

		if (user != null && user.getStatus() != null) {
			if (status.contains(getString(R.string.stay_in))) {
				drawable = getResources().getDrawable(R.mipmap.icon_profile_stay_in);
				statusText = statusText + getString(R.string.stay_in);
			}

			if (status.contains(getString(R.string.go_out))) {
				drawable = getResources().getDrawable(R.mipmap.icon_profile_go_out);
				statusText = statusText + getString(R.string.go_out);
			}

			if (status.contains(getString(R.string.chat))) {
				drawable = getResources().getDrawable(R.mipmap.icon_profile_chat);
				statusText = statusText + getString(R.string.chat);
			}

			statusButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
			statusButton.setText(statusText);
			statusButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses contains in the same way as updateStatus, so the icon of a later match overrides an
	 * earlier one: all-good over vaporizing over edibles over smoking. An all-good match adds the
	 * all_kinds label, not all_good.
	 */
	private void updateConsumePreference(User user) {
		Drawable drawable = null;

		String consumePreference = user.getIngestion_method();

		Button consumptionButton = ((Button) getView().findViewById(R.id.bt_method));
		String consumptionText = "";

		if (user != null && user.getIngestion_method() != null) {
			if (consumePreference.contains(getString(R.string.smoking))) {
				drawable = getResources().getDrawable(R.mipmap.icon_profile_smoking);
				consumptionText = consumptionText + getString(R.string.smoking);
			}

			if (consumePreference.contains(getString(R.string.edibles))) {
				drawable = getResources().getDrawable(R.mipmap.icon_profile_edibles);
				consumptionText = consumptionText + getString(R.string.edibles);
			}

			if (consumePreference.contains(getString(R.string.vaporizing))) {
				drawable = getResources().getDrawable(R.mipmap.icon_profile_vapor);
				consumptionText = consumptionText + getString(R.string.vaporizing);
			}

			if (consumePreference.contains(getString(R.string.all_good))) {
				drawable = getResources().getDrawable(R.mipmap.icon_profile_all_good);
				consumptionText = consumptionText + getString(R.string.all_kinds);
			}

			consumptionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
			consumptionButton.setText(consumptionText);
			consumptionButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides all six interest cells, shows those named in the user's list, then takes the
	 * still-hidden cells out of the grid. Nothing is removed when the list is null; all six cells
	 * then stay hidden.
	 */
	private void updateInterests(User user) {
		if(!isDetached()) {
			GridLayout mGridLayout = (GridLayout) getView().findViewById(R.id.profile_likes_grid);

			View music = getView().findViewById(R.id.my_profile_music);
			View tvMovie = getView().findViewById(R.id.my_profile_tv_movies);
			View culture = getView().findViewById(R.id.my_profile_culture);
			View games = getView().findViewById(R.id.my_profile_games);
			View outdoors = getView().findViewById(R.id.my_profile_outdoors);
			View food = getView().findViewById(R.id.my_profile_food);

			music.setVisibility(View.GONE);
			tvMovie.setVisibility(View.GONE);
			culture.setVisibility(View.GONE);
			games.setVisibility(View.GONE);
			outdoors.setVisibility(View.GONE);
			food.setVisibility(View.GONE);

			if (user != null && user.getInterestList() != null) {
				for (String interest : user.getInterestList()) {
					// Comparisons ignore case, and a repeated interest just sets the same cell
					// visible again.
					if (interest.equalsIgnoreCase(getString(R.string.music))) {
						music.setVisibility(View.VISIBLE);
					}

					if (interest.equalsIgnoreCase(getString(R.string.tv_movies))) {
						tvMovie.setVisibility(View.VISIBLE);
					}

					if (interest.equalsIgnoreCase(getString(R.string.culture))) {
						culture.setVisibility(View.VISIBLE);
					}

					if (interest.equalsIgnoreCase(getString(R.string.outdoors))) {
						outdoors.setVisibility(View.VISIBLE);
					}

					if (interest.equalsIgnoreCase(getString(R.string.gaming))) {
						games.setVisibility(View.VISIBLE);
					}

					if (interest.equalsIgnoreCase(getString(R.string.food))) {
						food.setVisibility(View.VISIBLE);
					}
				}

				// Removing the hidden cells leaves only the shown interests as children of the
				// grid.
				if (music.getVisibility() == View.GONE) {
					mGridLayout.removeView(music);
				}
				if (food.getVisibility() == View.GONE) {
					mGridLayout.removeView(food);
				}
				if (culture.getVisibility() == View.GONE) {
					mGridLayout.removeView(culture);
				}
				if (outdoors.getVisibility() == View.GONE) {
					mGridLayout.removeView(outdoors);
				}
				if (games.getVisibility() == View.GONE) {
					mGridLayout.removeView(games);
				}
				if (tvMovie.getVisibility() == View.GONE) {
					mGridLayout.removeView(tvMovie);
				}
			}
		}
	}


	@Override
	public void onClick(View v) {
		// Each editing case replaces R.id.container and adds the change to the back stack under
		// "a", so Back returns to this profile.
		switch (v.getId()) {
		case R.id.bt_menu:
			mCallback.openDrawer();
			break;

		case R.id.tv_user_first_name:
			Fragment fragmentMyName = new EditNameFragment();
			getFragmentManager().beginTransaction().replace(R.id.container, fragmentMyName).addToBackStack("a")
					.commit();
			break;

		case R.id.bt_status:
			Fragment f = new MoodFragment();
			Bundle b = new Bundle();
			// MoodFragment opens in its edit mode through this argument.
			b.putBoolean("edit_mode", true);
			f.setArguments(b);
			getFragmentManager().beginTransaction().replace(R.id.container, f).addToBackStack("a").commit();
			break;

		case R.id.bt_method:
			Fragment fragmentMethod = new EditConsumePreferenceFragment();
			getFragmentManager().beginTransaction().replace(R.id.container, fragmentMethod).addToBackStack("a")
					.commit();
			break;

		case R.id.bt_energy:
			// The status, energy and method buttons are disabled before the energy editor opens;
			// they are found through the activity's view tree.
			disableButtons();
			Fragment fragmentEnergy = new EditEnergyLevelFragment();
			getFragmentManager().beginTransaction().replace(R.id.container, fragmentEnergy).addToBackStack("a")
					.commit();
			break;

		case R.id.likes:
			Fragment fragmentLikes = new EditInterestsFragment();
			getFragmentManager().beginTransaction().replace(R.id.container, fragmentLikes).addToBackStack("a")
					.commit();
			break;

		case R.id.bt_edit:
			// The edit button toggles edit mode on and off.
			setEditMode(!mIsEditMode);
			break;

		case R.id.my_story:
			Fragment fragmentMyStory = new EditMyStoryFragment();
			getFragmentManager().beginTransaction().replace(R.id.container, fragmentMyStory).addToBackStack("a")
					.commit();
			break;

		case R.id.view_followers_btn:
			// The cast requires the host to be a ProfileActivity; any other host throws
			// ClassCastException.
			ProfileActivity activityFollow = (ProfileActivity) getActivity();
			activityFollow.viewMyFollowers();
			break;

		case R.id.view_myjoints_btn:
			ProfileActivity activityJoints = (ProfileActivity) getActivity();
			activityJoints.viewMyJoints();
			break;

		case R.id.bt_delete_account:
			deleteAccount();
			break;
		}
	}

	/**
	 * Applies the mode to the views. Edit mode shows Cancel, pencil icons, the delete-account
	 * section and the picture edit icon; otherwise it shows Edit and hides these. The picture icon
	 * is null-checked because it may not be in the layout.
	 */
	private void setEditMode(boolean editMode) {
		mIsEditMode = editMode;
		if (mIsEditMode) {
			((Button) getView().findViewById(R.id.bt_edit)).setText(R.string.cancel);
			((Button) getView().findViewById(R.id.likes)).setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.edit_pencil_blue, 0);
			((Button) getView().findViewById(R.id.my_story)).setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.edit_pencil_blue, 0);
			getView().findViewById(R.id.layout_delete_account).setVisibility(View.VISIBLE);

			View editPicIcon = getView().findViewById(R.id.edit_picture_icon);
			if (editPicIcon != null) {
				editPicIcon.setVisibility(View.VISIBLE);
			}

			((TextView) getView().findViewById(R.id.tv_user_first_name)).setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.edit_pencil_blue, 0);
		} else {
			((Button) getView().findViewById(R.id.bt_edit)).setText(R.string.edit);
			((Button) getView().findViewById(R.id.likes)).setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);
			((Button) getView().findViewById(R.id.my_story)).setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);
			getView().findViewById(R.id.layout_delete_account).setVisibility(View.GONE);
			View editPicIcon = getView().findViewById(R.id.edit_picture_icon);
			if (editPicIcon != null) {
				editPicIcon.setVisibility(View.GONE);
			}

			((TextView) getView().findViewById(R.id.tv_user_first_name)).setCompoundDrawablesWithIntrinsicBounds(null,
					null, null, null);
		}
		// Only the editable fields are enabled or disabled here, so they take taps only in edit
		// mode. The menu, edit, followers and joints buttons stay usable in both modes.
		getView().findViewById(R.id.tv_my_story).setEnabled(mIsEditMode);
		getView().findViewById(R.id.bt_status).setEnabled(mIsEditMode);
		getView().findViewById(R.id.bt_energy).setEnabled(mIsEditMode);
		getView().findViewById(R.id.bt_method).setEnabled(mIsEditMode);
		getView().findViewById(R.id.likes).setEnabled(mIsEditMode);
		getView().findViewById(R.id.my_story).setEnabled(mIsEditMode);
		getView().findViewById(R.id.tv_user_first_name).setEnabled(mIsEditMode);
	}

	/**
	 * Does nothing outside edit mode. Otherwise it opens the picture editor with the current user
	 * serialized to JSON under ARG_USER, and tags the fragment with EditPicturesFragment.TAG.
	 */
	public void editProfilePic() {
		if (mIsEditMode) {
			Fragment fragment = new EditPicturesFragment();
			Bundle args = new Bundle();
			Gson gson = new Gson();
			User user = UserHelper.getCurrentUser();
			args.putString(EditPicturesFragment.ARG_USER, gson.toJson(user));
			fragment.setArguments(args);
			getFragmentManager().beginTransaction().replace(R.id.container, fragment, EditPicturesFragment.TAG).addToBackStack("").commit();
		}
	}

	private void disableButtons() {
		// These lookups search the whole activity view tree, not only this fragment's view.
		getActivity().findViewById(R.id.bt_status).setEnabled(false);
		getActivity().findViewById(R.id.bt_energy).setEnabled(false);
		getActivity().findViewById(R.id.bt_method).setEnabled(false);
	}

	private void deleteAccount() {
		// Account deletion only starts here, with a confirmation dialog; the dialog handles the
		// rest.
		DialogUtils.createDeleteProfileDialog(getActivity()).show();
	}
	
	private void showEnterBirthday() {
		Fragment f = new BirthdayFragment();
		// The birthday screen goes on the back stack under this fragment's TAG.
		getFragmentManager().beginTransaction().replace(R.id.container, f, BirthdayFragment.TAG).addToBackStack(TAG).commit();
	}
	
	private void checkBirthday(String stringBirthday){
		if(TextUtils.isEmpty(stringBirthday)){
			showEnterBirthday();
		}
	}
}
