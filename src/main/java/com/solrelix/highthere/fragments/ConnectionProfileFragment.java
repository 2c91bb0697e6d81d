/*
 * Shows another user's full profile. The user arrives as Gson JSON in the fragment arguments, the
 * views are bound in onCreateView, and loadProfile (run from onViewCreated) fills in the name,
 * distance, badge, interests, energy, status, consumption method, pictures and story. The host
 * activity must implement HighThereListener, and report, connect and skip actions are handed to
 * it. The preferred-joint button subscribes to or unsubscribes from this user as a supplier
 * through ApiClient. It flips the icon first, then sets the subscribed flag from the network
 * result, while ProfileJointAdapter reports the starting state through setSubscribed.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.ConnectionDetailActivity;
import com.solrelix.highthere.adapters.PicturePagerAdapter;
import com.solrelix.highthere.adapters.ProfileJointAdapter;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.listeners.HighThereListener;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.HighTherePrefs;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.views.SquareViewPager;
import com.solrelix.highthere.views.StyleableButton;
import com.solrelix.highthere.views.StyleableTextView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Provide more details about the user including their
 * interest in getting high.
 */
@SuppressWarnings({"MissingPermission", "ConstantConditions"})
public class ConnectionProfileFragment extends BaseHighThereFragment implements View.OnClickListener {

    public static final String TAG = "CONNECTION_FULL_PROFILE";
    // Argument key for the profile user serialized as JSON; it is decoded in setArguments.
    public static final String ARG_CURRENT_USER = "CURRENT_USER";
    // Argument key for a boolean; when true, the footer holding the skip and connect buttons is
    // hidden.
    public static final String ARG_CONNECTED = "USER_CONNECTED";

    // Profile being displayed. It is null when the JSON argument is missing or empty, and
    // loadProfile then leaves the views unfilled.
    private User mUser;
    private boolean mIsConnected;
    private SquareViewPager mViewPager;
    private PicturePagerAdapter mAdapter;
    // Host activity cast in onAttach and cleared in onDetach. Click, menu and network-driven
    // handlers call it directly, so they assume the fragment is still attached.
    private HighThereListener mConnectionCallback;

    ImageButton mByeThereBtn;
    ImageButton mRewindBtn;
    ImageButton mHighThereBtn;
    ImageButton mMoreButton;
    StyleableTextView mConnectionName;
    StyleableTextView mDistanceLabel;
    StyleableButton mEnergyLevel;
    StyleableButton mMoodState;
    StyleableButton mConsuption;
    StyleableTextView mMyStoryLabel;
    GridLayout mLikesGridLayout;
    StyleableButton mMovies;
    StyleableButton mMusic;
    StyleableButton mCulture;
    StyleableButton mOutdoor;
    StyleableButton mGames;
    StyleableButton mFood;
    Toolbar mToolBar;
    CollapsingToolbarLayout mToolbarLayout;

    // Container of the skip/connect action buttons, hidden for users who are already connected.
    View footer;
    ImageView verificationBadge;
    @SuppressWarnings("FieldCanBeLocal")
    NestedScrollView mScrollView;
    ProfileJointAdapter mProfileJointAdapter;

    // Whether the signed-in user has this profile as a preferred supplier; it picks the icon in
    // handleButton and the branch taken in subscribe.
    public boolean subscribed = false;
    RecyclerView mRecyclerView;
    LinearLayoutManager mLinearLayout;
    StyleableTextView preferredJointBtn;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attach as a listener to the connection callback
        try {
            // The cast fails fast with a message naming the host, rather than failing later at the
            // first callback use.
            mConnectionCallback = (HighThereListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement HighThereListener");
        }

    }

    @Override
    public void onDetach() {
        mConnectionCallback = null;
        super.onDetach();
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        // Arguments must be non-null here, since they are read directly; decoding at this point
        // makes mUser and mIsConnected ready before any view is created.
        super.setArguments(args);
        // A missing key falls back to an empty string, which Gson turns into a null user.
        String userStr = args.getString(ARG_CURRENT_USER, "");
        Gson gson = new Gson();
        mUser = gson.fromJson(userStr, User.class);
        mIsConnected = args.getBoolean(ARG_CONNECTED, false);
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.connection_profile_layout_new, container, false);

        mToolBar = (Toolbar) rootView.findViewById(R.id.toolbar);
        mToolbarLayout = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar_puneta);
        mViewPager = (SquareViewPager) rootView.findViewById(R.id.connection_pic_pager);
        mConnectionName = (StyleableTextView) rootView.findViewById(R.id.tv_user_first_name);
        verificationBadge = (ImageView) rootView.findViewById(R.id.verification_badge);
        mDistanceLabel = (StyleableTextView) rootView.findViewById(R.id.tv_user_distance);
        mEnergyLevel = (StyleableButton) rootView.findViewById(R.id.bt_energy);
        mMoodState = (StyleableButton) rootView.findViewById(R.id.bt_status);
        mConsuption = (StyleableButton) rootView.findViewById(R.id.bt_method);
        mMyStoryLabel = (StyleableTextView) rootView.findViewById(R.id.tv_my_story);
        mLikesGridLayout = (GridLayout) rootView.findViewById(R.id.connection_likes_grid);
        mMovies = (StyleableButton) rootView.findViewById(R.id.connection_tv_movies);
        mMusic = (StyleableButton) rootView.findViewById(R.id.connection_music);
        mFood = (StyleableButton) rootView.findViewById(R.id.connection_food);
        mCulture = (StyleableButton) rootView.findViewById(R.id.connection_culture);
        mGames = (StyleableButton) rootView.findViewById(R.id.connection_games);
        mOutdoor = (StyleableButton) rootView.findViewById(R.id.connection_outdoors);
        mByeThereBtn = (ImageButton) rootView.findViewById(R.id.bt_next);
        mRewindBtn = (ImageButton) rootView.findViewById(R.id.bt_rewind);
        mMoreButton = (ImageButton) rootView.findViewById(R.id.bt_options);
        mHighThereBtn = (ImageButton) rootView.findViewById(R.id.bt_connect);
        // Only the skip and connect buttons and the preferred-joint label are routed to onClick
        // here.
        mByeThereBtn.setOnClickListener(this);
        mHighThereBtn.setOnClickListener(this);
        // The badge starts hidden and is shown by loadProfile only for verified users.
        verificationBadge.setVisibility(View.GONE);

        mScrollView = (NestedScrollView) rootView.findViewById(R.id.nested_scroll_view);

        footer = rootView.findViewById(R.id.footer);

        preferredJointBtn = (StyleableTextView) rootView.findViewById(R.id.joint_subscribe);
        preferredJointBtn.setOnClickListener(this);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.joints_listview);
        mLinearLayout = new LinearLayoutManager(getActivity().getBaseContext());
        // Auto-measure lets the list size itself to its content inside the nested scroll view
        // instead of needing its own scroll height.
        mLinearLayout.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(mLinearLayout);
        mRecyclerView.setHasFixedSize(true);

        // Connected users get no skip/connect actions, so the footer is removed from layout
        // entirely.
        if (mIsConnected) { // connection dont show footer
            footer.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The child fragment manager ties the picture pages to this fragment's lifecycle rather
        // than the activity's.
        mAdapter = new PicturePagerAdapter(getChildFragmentManager());

        mToolBar.inflateMenu(R.menu.menu_connection_detail);

        mToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the report item is consumed; any other item returns false and is left to
                // default handling.
                boolean result = false;
                if (item.getItemId() == R.id.action_report) {
                    result = true;
                    mConnectionCallback.onReport(mUser, true);
                }
                return result;
            }
        });

        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        mProfileJointAdapter = new ProfileJointAdapter(getActivity());
        // The joint adapter drives the preferred button: handlePrefButton syncs the subscribed
        // flag and icon, and hidePrefButton removes the button.
        mProfileJointAdapter.setmListener(new ProfileJointAdapter.ProfileJointAdapterListener() {
            @Override
            public void handlePrefButton(boolean isPref) {
                setSubscribed(isPref);
            }

            @Override
            public void hidePrefButton() {
                preferredJointBtn.setVisibility(View.GONE);
            }
        });

        mRecyclerView.setAdapter(mProfileJointAdapter);

        // Runs last because it needs mAdapter, mProfileJointAdapter and every bound view to exist.
        loadProfile();
    }

    @Override
    public void onResume() {
        super.onResume();
        FlurryAgent.logEvent("Profile");
    }

    // Only ever hides the footer, never shows it again; the null check covers calls made before
    // onCreateView has bound it.
    public void hideButtons(boolean _isConnected) {
        if (_isConnected) {
            if (footer != null) {
                footer.setVisibility(View.GONE);
            }
        }
    }

    private void loadProfile() {
        // Stops when the fragment is detached or no user was decoded, since the steps below need
        // an activity for resources and a non-null mUser.
        if (isDetached()) {
            return;
        }

        if (mUser == null) {
            return;
        }
        //set the first Name
        String fName = mUser.getFirst_name();
        mConnectionName.setText(fName);
        mToolbarLayout.setTitle(fName);

        //set the distance then the toolbar subtext
        User me = UserHelper.getCurrentUser();
        // When viewing one's own profile, the preferred-supplier button is disabled. This assumes
        // UserHelper returns a non-null current user.
        if (me.equals(mUser)) {
            preferredJointBtn.setEnabled(false);
        }
        Log.i("test", "distanceTo: " + me.getLatitude() + " " + me.getLongitude());
        Log.i("test", "distanceTo: " + mUser.getLatitude() + " " + mUser.getLongitude());
        String distanceStr;
        try {
            double distance = me.distanceTo(mUser);
            // Distances under one mile are raised to 1 so the label never reads 0. For example,
            // 0.3 shows as "1" and 2.6 rounds to "3".
            if (distance < 1) {
                distance = 1;
            }
            distanceStr = Math.round(distance) + " " + getString(R.string.miles_away);
        } catch (NumberFormatException e) {
            distanceStr = "? " + getString(R.string.miles_away);
        } catch (NullPointerException e) {
            distanceStr = " ? " + getString(R.string.miles_away);
        }
        mDistanceLabel.setText(distanceStr);
        mToolBar.setSubtitle(distanceStr);
        // The expanded title is made transparent because mConnectionName already shows the name
        // there; the title only appears once the toolbar collapses.
        mToolbarLayout.setExpandedTitleColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));

        if (mUser.getVerified()) {
            verificationBadge.setVisibility(View.VISIBLE);
        } else {
            verificationBadge.setVisibility(View.GONE);
        }

        updateInterests(mUser);
        updateEnergyLevel(mUser);
        updateStatus(mUser);
        updateConsumePreference(mUser);
        updateProfilePic(mUser);
        updatedMyStory(mUser);

        // Loads this user's joints. The adapter may call back into handlePrefButton or
        // hidePrefButton through the listener set in onViewCreated.
        mProfileJointAdapter.loadAdapterForUser(mUser.getId(), false);
    }

    /**
     * the method to update the subscribed value
     *
     * @param subscribed true if the user subscribed to the suppliers list
     */
    public void setSubscribed(boolean subscribed) {
        // The flag is stored before the icon is refreshed, so handleButton and later subscribe
        // calls see the same state.
        this.subscribed = subscribed;
        handleButton(isSubscribed());
    }

    /**
     * The method to check if the logged in user subscribed to the supplier
     *
     * @return true if the user subscribed to the supplier
     */
    public boolean isSubscribed() { return this.subscribed; }

    // Called from network callbacks that can arrive after the view is gone or the fragment is
    // detached; both guards return early instead of touching a missing view or context.
    private void handleButton(boolean isSupplier) {
        if (preferredJointBtn == null) { return; }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (isSupplier) {
            preferredJointBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.mipmap.icon_preferred_on), null, null, null);
        } else {
            preferredJointBtn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.mipmap.icon_preferred_off), null, null, null);
        }
    }
    private void updateProfilePic(@NonNull User user) {
        // Without image URLs, the pager shows a single NO_PICTURE placeholder, with no user id and
        // no autoplay.
        if (user.getImageUrls() == null) {
            String[] image = {User.NO_PICTURE};
            mAdapter.setImages(image);
        } else {
            mAdapter.setImages(user.getImageUrls());
            mAdapter.setUser(Integer.valueOf("" + mUser.getId()));

            mAdapter.setAutoPlay(true);
        }

        mAdapter.notifyDataSetChanged();
        // The adapter is (re)attached after its data is set, and the pager is reset to the first
        // picture.
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(0);
    }

    @Override
    public void onStop() {
        // Drawable callbacks are released before the superclass stops the fragment.
        cleaning();
        super.onStop();
    }

    // Setting each compound drawable's callback to null drops the drawable's reference back to its
    // view. This covers the three status buttons and all six interest buttons, including any
    // already removed from the grid.
    private void cleaning() {
        // Release the callbacks of the compound drawables
        for (Drawable drawable : mEnergyLevel.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
        for (Drawable drawable : mConsuption.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
        for (Drawable drawable : mMoodState.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
        for (Drawable drawable : mFood.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
        for (Drawable drawable : mCulture.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
        for (Drawable drawable : mMusic.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }

        for (Drawable drawable : mOutdoor.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
        for (Drawable drawable : mGames.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
        for (Drawable drawable : mMovies.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
    }

    // An empty value hides the button with INVISIBLE, so its space in the layout is kept. A value
    // matching none of high, medium or low leaves empty text and no drawable.
    private void updateEnergyLevel(@NonNull User user) {
        String userEnergy = user.getEnergy_level();
        Drawable drawable = null;
        if (TextUtils.isEmpty(userEnergy)) {
            mEnergyLevel.setVisibility(View.INVISIBLE);
        } else {
            String toAppend = "";
            // Matching ignores case, and the shown text is the localized resource string rather
            // than the raw stored value.
            if (userEnergy.equalsIgnoreCase(getString(R.string.high))) {
                drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_hi_energy);
                toAppend += getString(R.string.high);
            }
            if (userEnergy.equalsIgnoreCase(getString(R.string.medium))) {
                drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_med_energy);
                toAppend += getString(R.string.medium);
            }
            if (userEnergy.equalsIgnoreCase(getString(R.string.low))) {
                drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_low_energy);
                toAppend += getString(R.string.low);
            }

            // The icon goes below the text (the bottom slot), and passing null clears any earlier
            // icon.
            mEnergyLevel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);

            mEnergyLevel.setText(toAppend);

            Log.d("Energy", userEnergy);
        }


    }


    // Unlike energy, matching uses contains, so one status can match several options. A status
    // containing both the stay_in and chat strings shows both texts joined with no separator, plus
    // the chat icon, because the later match overwrites the drawable.
    private void updateStatus(@NonNull User user) {
        String userStatus = user.getStatus();
        Drawable drawable = null;
        if (TextUtils.isEmpty(userStatus)) {
            mMoodState.setVisibility(View.INVISIBLE);
        } else {
            String toAppend = "";
            if (userStatus.contains(getString(R.string.stay_in))) {
                drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_stay_in);
                toAppend += getString(R.string.stay_in);
            }
            if (userStatus.contains(getString(R.string.go_out))) {
                drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_go_out);
                toAppend += getString(R.string.go_out);
            }
            if (userStatus.contains(getString(R.string.chat))) {
                drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_chat);
                toAppend += getString(R.string.chat);
            }
            mMoodState.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
            mMoodState.setText(toAppend);
        }
    }

    // Same contains-based rule as updateStatus: several matches concatenate their labels, and the
    // last match in the order smoking, edibles, vaporizing, all_good decides the icon.
    private void updateConsumePreference(@NonNull User user) {
        String consumePreference = user.getIngestion_method();
        Drawable drawable = null;
        if (TextUtils.isEmpty(consumePreference)) {
            mConsuption.setVisibility(View.INVISIBLE);
        } else {
            String toAppend = "";
            if (consumePreference.contains(getString(R.string.smoking))) {
                drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_smoking);
                toAppend += getString(R.string.smoking);
            }
            if (consumePreference.contains(getString(R.string.edibles))) {
                drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_edibles);
                toAppend += getString(R.string.edibles);
            }
            if (consumePreference.contains(getString(R.string.vaporizing))) {
                drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_vapor);
                toAppend += getString(R.string.vaporizing);
            }
            if (consumePreference.contains(getString(R.string.all_good))) {
                drawable = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_all_good);
                // The all_good match is displayed with the all_kinds label, not its own text.
                toAppend += getString(R.string.all_kinds);
            }
            mConsuption.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
            mConsuption.setText(toAppend);
        }
    }


    // All six interest buttons are hidden first, then each one matching an interest (ignoring
    // case) is shown again. Duplicate interests just show the same button twice with no extra
    // effect.
    private void updateInterests(@NonNull User user) {
        mMusic.setVisibility(View.GONE);
        mMovies.setVisibility(View.GONE);
        mCulture.setVisibility(View.GONE);
        mGames.setVisibility(View.GONE);
        mOutdoor.setVisibility(View.GONE);
        mFood.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(user.getInterests())) {
            for (String interest : user.getInterestList()) {
                if (interest.equalsIgnoreCase(getString(R.string.music))) {
                    mMusic.setVisibility(View.VISIBLE);
                }
                if (interest.equalsIgnoreCase(getString(R.string.tv_movies))) {
                    mMovies.setVisibility(View.VISIBLE);
                }
                if (interest.equalsIgnoreCase(getString(R.string.culture))) {
                    mCulture.setVisibility(View.VISIBLE);
                }
                if (interest.equalsIgnoreCase(getString(R.string.outdoors))) {
                    mOutdoor.setVisibility(View.VISIBLE);
                }
                if (interest.equalsIgnoreCase(getString(R.string.gaming))) {
                    mGames.setVisibility(View.VISIBLE);
                }
                if (interest.equalsIgnoreCase(getString(R.string.food))) {
                    mFood.setVisibility(View.VISIBLE);
                }
            }

            // dynamically remove the views if the visibility is gone
            if (mMusic.getVisibility() == View.GONE) {
                mLikesGridLayout.removeView(mMusic);
            }

            if (mFood.getVisibility() == View.GONE) {
                mLikesGridLayout.removeView(mFood);
            }

            if (mCulture.getVisibility() == View.GONE) {
                mLikesGridLayout.removeView(mCulture);
            }

            if (mOutdoor.getVisibility() == View.GONE) {
                mLikesGridLayout.removeView(mOutdoor);
            }

            if (mGames.getVisibility() == View.GONE) {
                mLikesGridLayout.removeView(mGames);
            }

            if (mMovies.getVisibility() == View.GONE) {
                mLikesGridLayout.removeView(mMovies);
            }

        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // The back-arrow and options cases need their views to have this fragment as click
            // listener; onCreateView does not register one for them.
            case R.id.bt_options:
                mConnectionCallback.onReport(mUser, true);
                break;
            case R.id.bt_back_arrow:
                getActivity().onBackPressed();
                break;
            case R.id.bt_connect:
                connect();
                break;
            case R.id.bt_next:
                skip();
                break;
            case R.id.joint_subscribe:
                subscribe();
                break;
            default:
                break;
        }
    }

    /**
     * the method used to add the user to or remove the user from the suppliers list
     */
    public void subscribe() {
        Drawable jointOFF = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_preferred_off);
        // Declared final because the dialog's anonymous listener uses it after this method
        // returns.
        final Drawable jointON = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_preferred_on);

        if (isSubscribed()) {
            Log.d("joint", "unsub");
            preferredJointBtn.setCompoundDrawablesWithIntrinsicBounds(jointOFF, null, null, null);
            ApiClient.getClient().unSubscribeFromSupplier(mUser.getId(), new Callback<JsonElement>() {
                @Override
                public void success(JsonElement jsonElement, Response response) {
                    Log.d("joint", jsonElement.toString());
                    setSubscribed(false);
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d("joint", error.toString());
                    setSubscribed(true);
                }
            });

        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()).setTitle("Preferred Joints")
                    .setMessage("Add " + mUser.getFirst_name() + " as a Preferred Joint Supplier?")
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("joint", "sub");

                    preferredJointBtn.setCompoundDrawablesWithIntrinsicBounds(jointON, null, null, null);
                    ApiClient.getClient().subscribeToSupplier(mUser.getId(), new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement jsonElement, Response response) {
                            Log.d("joint", jsonElement.toString());
                            setSubscribed(true);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.d("joint", error.toString());
                            setSubscribed(false);
                        }
                    });

                }
            }).setNegativeButton(getString(R.string.no), null);
            alert.show();

        }


    }

    private void connect() {
        // The first connection request for the current user's id goes to onFirstConnect instead of
        // onConnect. Otherwise, outside ConnectionDetailActivity, the fragment also pops itself
        // off with a back press after connecting.
        if (HighTherePrefs.isFirstConnectionRequest(getActivity(), UserHelper.getCurrentUser().getId())) {
            mConnectionCallback.onFirstConnect(mUser);
        } else {
            if (getActivity() instanceof ConnectionDetailActivity) {
                mConnectionCallback.onConnect(mUser);
            } else {
                mConnectionCallback.onConnect(mUser);
                getActivity().onBackPressed();
            }
        }
    }

    private void skip() {
        // The host is always told about the skip; the extra back press happens only outside
        // ConnectionDetailActivity, closing this profile screen.
        if (getActivity() instanceof ConnectionDetailActivity) {
            mConnectionCallback.onSkip(mUser);
        } else {
            mConnectionCallback.onSkip(mUser);
            getActivity().onBackPressed();
        }
    }

    private void updatedMyStory(@NonNull User user) {
        String myStory = user.getMy_story();
        // A null or empty story is replaced by the empty-state string so the label never appears
        // blank.
        if(!TextUtils.isEmpty(myStory)) {
            mMyStoryLabel.setText(myStory);
        } else {
            mMyStoryLabel.setText(R.string.my_story_empty_state);
        }
    }
}
