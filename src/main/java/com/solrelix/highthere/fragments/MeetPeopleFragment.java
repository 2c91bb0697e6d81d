/*
 * Drives a swipe-card screen that shows one candidate at a time from a cached connection list,
 * with photo, optional looping video, distance and shared traits, plus a filter panel for search
 * distance and gender. On start, ProfileChangedTask either reuses the cached list from UserHelper
 * or calls loadConnections, which waits for an AES key, calls ApiClient.meet, decrypts and saves
 * the results, then hands the list to updateLayout. Connect, skip and rewind go out through
 * HighThereListener, triggered by buttons or by a horizontal swipe in onTouch. loadNextConnection
 * drops the head of the cached list and fetches again when it runs out. Buttons stay disabled
 * until a valid connection is shown, and disableLayout clears the card whenever nothing can be
 * shown.
 */
package com.solrelix.highthere.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.listeners.DrawerToggleListener;
import com.solrelix.highthere.listeners.HighThereListener;
import com.solrelix.highthere.model.Uploader;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.AESCallBack;
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.utils.GCMPrefs;
import com.solrelix.highthere.utils.HighThereAES;
import com.solrelix.highthere.utils.HighTherePrefs;
import com.solrelix.highthere.utils.ReloadCallback;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.views.CircularImageView;
import com.solrelix.highthere.views.StyleableTextView;
import com.solrelix.highthere.views.TextureVideoView;

import java.security.GeneralSecurityException;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MeetPeopleFragment extends BaseHighThereFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Limit on how many invalid connections in a row updateLayout(List) will skip before it stops
     * and shows the no-results alert; with 20, the 21st invalid head in a row triggers the alert
     * instead of another skip.
     */
    private static final int MAX_INVALID_USERS = 20;
    public static final String TAG = "MEET_PEOPLE_FRAGMENT";

    ImageButton menuBtn;
    StyleableTextView badgeCounter;
    StyleableTextView filterBtn;
    CircularImageView profileImageView;
    TextureVideoView videoView;
    RelativeLayout videoContainer;
    ImageView multiImageView;
    ImageView videoPlayBtn;
    StyleableTextView firstNameTV;
    ImageView verificationBadge;
    StyleableTextView userDistanceTV;

    // similar layout
    StyleableTextView similarTV;
    LinearLayout moodContainer;
    StyleableTextView similarMood;
    LinearLayout smokeContainer;
    StyleableTextView similarPreference;
    LinearLayout energyContainer;
    StyleableTextView similarEnergy;

    ImageButton rewindBtn;
    ImageButton byethereBtn;
    ImageButton highthereBtn;
    ImageButton optionsBtn;
    ImageButton showInfoBtn;
    RelativeLayout infoContainer;
    StyleableTextView genderTV;
    ImageButton genderMaleBtn;
    ImageButton genderFemaleBtn;
    ImageButton genderBothBtn;

    /**
     * Swipe state for onTouch: the card's left and top at ACTION_DOWN, whether the finger has
     * passed the touch slop, and the raw X where the touch began.
     */
    private Point mProfilePicPosition;
    private boolean isMoving;
    private float mDownX;
    private ProgressDialog mProgress;
    private DrawerToggleListener mCallback;
    private HighThereListener mConnectionCallback;
    /**
     * The head of the connection list as last passed to updateLayout(List). It is the target for
     * the connect, skip, options and profile actions, and it is null until a list has been shown.
     */
    private User mCurrentConnection;
    private AlertDialog mNoHighThereDialog;

    //Filter layout
    RelativeLayout mFilterContainer;
    SeekBar seekDistance;

    BroadcastReceiver mRefreshBroadcast;
    private String mGenderFilter;
    /**
     * The last value given to updateRewindButton, kept so that updateLayout, closeFilter and
     * showFilter restore the rewind button to this value rather than simply enabling it.
     */
    private boolean mIsRewindEnable = false;

    /**
     * Set by rewind so that the next loadUserPic plays undo_next_anim instead of
     * new_connection_anim. It is cleared when that card's animation ends.
     */
    private boolean isUndo = false;
    /**
     * Number of invalid list heads skipped in a row. updateLayout(List) resets it to zero as soon
     * as a valid connection is shown.
     */
    private int mInvalidCount;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (DrawerToggleListener) context;
            mConnectionCallback = (HighThereListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement CreateProfileListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
        mConnectionCallback = null;

        videoView.resetPlayer();
        videoView = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.isAdded()) {
            videoView.stop();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.loading));
        mGenderFilter = UserHelper.getCurrentUser().getGenderFilter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.meet_people_layout, container, false);

        mFilterContainer = (RelativeLayout) rootView.findViewById(R.id.filter_container);
        mFilterContainer.setVisibility(View.INVISIBLE);

        seekDistance = (SeekBar) rootView.findViewById(R.id.seekbar_distance);
        // Stored distances are multiples of 10 miles mapped to progress (miles / 10) - 1, so 420
        // miles becomes progress 41 and 10 miles becomes 0.
        seekDistance.setProgress(HighTherePrefs.getSearchDistance() / 10 - 1);
        // Progress 0 to 59 gives 60 steps, read back as (progress + 1) * 10, which covers 10 to
        // 600 miles.
        seekDistance.setMax(59);
        final Drawable thumb = seekDistance.getThumb();

        // Each change saves the new distance at once and relabels the bar. Two ranges are snapped
        // so that only the exact 420 value and the global value are reachable above 350 miles.
        seekDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (getView() != null) {
                    final TextView textView = (TextView) getView().findViewById(R.id.tv_search_distance);
                    if (textView != null) {
                        // Inverse of the mapping above: progress 4 gives (4 + 1) * 10 = 50 miles.
                        final int miles = (progress + 1) * 10;
                        textView.setText(getString(R.string.miles, miles));

                        // Restores the default thumb captured before the listener was set, so a
                        // special thumb from an earlier snap does not stay after moving back to an
                        // ordinary distance.
                        seekBar.setThumb(thumb);
                        HighTherePrefs.setSearchDistance(miles);

                        // Because miles is a multiple of 10, this covers 360 to 460. The bar is
                        // pulled back to progress 41, which is 420 miles, and 420 is saved in
                        // place of the dragged value. The nested callback for progress 41 also
                        // lands in this branch.
                        if (miles > 350 && miles < 470) {
                            seekDistance.setProgress(41);
                            seekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_all_good));
                            HighTherePrefs.setSearchDistance(420);
                        }

                        // Covers 470 to 600 miles. The bar jumps to MAX_SEARCH_VALUE, the label
                        // reads global, and MAX_SEARCH_DISTANCE is saved instead of a mile count.
                        if (miles > 460) {
                            seekDistance.setProgress(HighTherePrefs.MAX_SEARCH_VALUE);
                            textView.setText(getString(R.string.global));
                            seekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_global));
                            HighTherePrefs.setSearchDistance(HighTherePrefs.MAX_SEARCH_DISTANCE);
                        }

                        // Marks the profile as changed, so the next ProfileChangedTask fetches
                        // fresh connections rather than reusing the cached list.
                        HighTherePrefs.setProfileChanged(true);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Sets the initial label from the saved distance. Below 420 it shows plain miles, exactly
        // 420 gets its own text and thumb, and the global value gets the global text and thumb.
        // Other values leave the layout's default text.
        TextView textView = (TextView) rootView.findViewById(R.id.tv_search_distance);
        if (HighTherePrefs.getSearchDistance() < 420) {
            textView.setText(getString(R.string.miles, HighTherePrefs.getSearchDistance()));
        }

        if (HighTherePrefs.getSearchDistance() == 420) {
            textView.setText(getString(R.string.four_t));
            seekDistance.setThumb(ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_all_good));
        }

        if (HighTherePrefs.getSearchDistance() == HighTherePrefs.GLOBAL_SEARCH_DISTANCE) {
            textView.setText(getString(R.string.global));
            seekDistance.setThumb(ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_global));
        }

        menuBtn = (ImageButton)rootView.findViewById(R.id.bt_menu);
        filterBtn = (StyleableTextView) rootView.findViewById(R.id.filter_bt);
        profileImageView = (CircularImageView)rootView.findViewById(R.id.profile_pic);
        videoView = (TextureVideoView)rootView.findViewById(R.id.meet_videoView);
        videoContainer = (RelativeLayout) rootView.findViewById(R.id.video_container);
        videoPlayBtn = (ImageView)rootView.findViewById(R.id.iv_play_btn);
        multiImageView = (ImageView)rootView.findViewById(R.id.iv_multi_image);
        firstNameTV = (StyleableTextView)rootView.findViewById(R.id.tv_user_first_name);
        verificationBadge = (ImageView)rootView.findViewById(R.id.verification_badge);
        userDistanceTV = (StyleableTextView)rootView.findViewById(R.id.tv_user_distance);
        similarTV = (StyleableTextView)rootView.findViewById(R.id.similar_text);
        moodContainer = (LinearLayout)rootView.findViewById(R.id.mood_container);
        similarMood = (StyleableTextView)rootView.findViewById(R.id.similar_mood);
        smokeContainer = (LinearLayout)rootView.findViewById(R.id.smoke_container);
        similarPreference = (StyleableTextView)rootView.findViewById(R.id.similar_preference);
        energyContainer = (LinearLayout)rootView.findViewById(R.id.energy_container);
        similarEnergy = (StyleableTextView)rootView.findViewById(R.id.similar_energy);
        rewindBtn = (ImageButton)rootView.findViewById(R.id.bt_rewind);
        byethereBtn = (ImageButton)rootView.findViewById(R.id.bt_next);
        highthereBtn = (ImageButton)rootView.findViewById(R.id.bt_connect);
        optionsBtn = (ImageButton)rootView.findViewById(R.id.bt_options);
        showInfoBtn = (ImageButton)rootView.findViewById(R.id.bt_show_info);
        infoContainer = (RelativeLayout)rootView.findViewById(R.id.info_container);

        genderTV = (StyleableTextView)rootView.findViewById(R.id.gender);
        genderMaleBtn = (ImageButton)rootView.findViewById(R.id.bt_gender_male);
        genderFemaleBtn = (ImageButton)rootView.findViewById(R.id.bt_gender_female);
        genderBothBtn = (ImageButton)rootView.findViewById(R.id.bt_gender_both);

        rootView.findViewById(R.id.scroll_info_container).setOnClickListener(this);
        rootView.findViewById(R.id.text_info_container).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.text_info_container)).setMovementMethod(LinkMovementMethod.getInstance());
        rootView.findViewById(R.id.text_support).setOnClickListener(this);
        rootView.findViewById(R.id.text_invite).setOnClickListener(this);

        // The card starts empty and inert. The rewind button follows mIsRewindEnable, while
        // connect and skip wait for a shown connection.
        verificationBadge.setVisibility(View.GONE);
        highthereBtn.setEnabled(false);
        byethereBtn.setEnabled(false);
        rewindBtn.setEnabled(mIsRewindEnable);
        profileImageView.setEnabled(false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        menuBtn.setOnClickListener(this);
        profileImageView.setOnTouchListener(this);
        videoPlayBtn.setOnClickListener(this);
        rewindBtn.setOnClickListener(this);
        byethereBtn.setOnClickListener(this);
        highthereBtn.setOnClickListener(this);
        optionsBtn.setOnClickListener(this);
        showInfoBtn.setOnClickListener(this);
        infoContainer.setOnClickListener(this);
        genderBothBtn.setOnClickListener(this);
        genderFemaleBtn.setOnClickListener(this);
        genderMaleBtn.setOnClickListener(this);
        filterBtn.setOnClickListener(this);

        if (TextUtils.isEmpty(mGenderFilter)) {
            genderBothBtn.setSelected(true);
            genderTV.setText(getString(R.string.men_women));
        } else {
            if (mGenderFilter.equalsIgnoreCase(User.FEMALE)) {
                genderFemaleBtn.setSelected(true);
                genderTV.setText(getString(R.string.women));
            } else if (mGenderFilter.equalsIgnoreCase(User.MALE)) {
                genderMaleBtn.setSelected(true);
                genderTV.setText(getString(R.string.men));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        HighTherePrefs.setShowNotifications(true, false);

        new ProfileChangedTask().execute();
        mRefreshBroadcast = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(GCMPrefs.REFRESH_BUDDIES)) {
                } else if (intent.getAction().equals(GCMPrefs.REFRESH_REQUEST)) {
                }
            }
        };

        // Applies the stored rewind state, including its alpha, to the newly created view.
        updateRewindButton(mIsRewindEnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        handleLayout();
        closeFilter();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GCMPrefs.REFRESH_BUDDIES);
        intentFilter.addAction(GCMPrefs.REFRESH_REQUEST);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshBroadcast,intentFilter);
    }

    @Override
    public void onPause() {
        if (this.isAdded()) {
            // Video playback is stopped while the fragment is not in the foreground; a later
            // connection change restarts it through loadUserPic.
            videoView.stop();
        }

        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshBroadcast);
        super.onPause();
    }

    /**
     * Fetches a fresh page of connections for the given gender and the saved search distance. The
     * request is sent only after HighThereAES reports a ready key. Results are decrypted, saved as
     * the current connection list and shown through updateLayout(List). The call does nothing if
     * the fragment is not attached.
     */
    public void loadConnections(final String gender) {

        if (!this.isAdded()) {
            return;
        }

        if (mProgress != null) {
            mProgress.show();
        }

        final HighThereAES highThereAES = new HighThereAES();
        // The same HighThereAES instance is attached to the callback, so success can decrypt the
        // users with the key used for the request.
        final AESCallBack meetsCallBack = new AESCallBack() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                super.success(jsonElement, response);

                if (MeetPeopleFragment.this.isAdded()) {
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }

                    final JsonArray jArray = jsonElement.getAsJsonObject().get("connections").getAsJsonArray();
                    final Gson gson = new Gson();
                    List<User> users = gson.fromJson(jArray, new TypeToken<List<User>>() {
                    }.getType());

                    // An empty or missing result clears the cached list. updateLayout then
                    // receives the empty or null list, disables the card and shows the no-results
                    // alert.
                    if (users == null || users.isEmpty()) {
                        UserHelper.clearCurrentConnectionList();
                    } else {
                        try {
                            users = this.getHighThereAES().decryptUsers(users);
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                        }
                        // The decrypted list replaces the cache, so loadNextConnection and
                        // checkSimilar read these users from UserHelper.
                        UserHelper.saveCurrentConnectionList(users);
                    }
                    updateLayout(users);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);

                if (MeetPeopleFragment.this.isAdded()) {
                    mProgress.dismiss();
                    // Retrying goes through ProfileChangedTask rather than calling loadConnections
                    // directly, so the cached list is shown if one exists.
                    showReloadDialog(getActivity(), new ReloadCallback() {
                        @Override
                        public void onReload() {
                            new ProfileChangedTask().execute();
                        }
                    });
                }
            }

        };
        meetsCallBack.setHighThereAES(highThereAES);

        // The request waits for onKeyReady(true). A false result sends nothing, leaving the
        // progress dialog as it is.
        highThereAES.setmAESListener(new HighThereAES.AESListener() {
            @Override
            public void onKeyReady(boolean isReady) {
                if (isReady) {
                    ApiClient.getClient().meet(gender, HighTherePrefs.getSearchDistance(),
                            highThereAES.getAppResult(), meetsCallBack);
                }
            }
        });
        // Starts key retrieval. The API call above happens only through the listener once the key
        // is ready.
        highThereAES.getKey();
    }

    /**
     * Fills the card for one connection: name, rounded distance, picture or video, verification
     * badge and shared traits. It then enables connect and skip. It does nothing once the view is
     * gone.
     */
    private void updateLayout(User user) {
        if (getView() == null || getView().findViewById(R.id.tv_user_first_name) == null) {
            return;
        }

        final User me = UserHelper.getCurrentUser();
        String distanceStr;

        try {
            double distance = me.distanceTo(user);
            // Distances under one mile are shown as one, so 0.3 becomes "1" and 12.6 rounds to
            // "13".
            distance = distance < 1.0 ? 1.0 : distance;
            distanceStr = Math.round(distance) + " " + getString(R.string.miles_away);
        } catch (NumberFormatException nfe) {
            distanceStr = "? " + getString(R.string.miles_away);
        } catch (NullPointerException e) {
            distanceStr = " ? " + getString(R.string.miles_away);
        }

        firstNameTV.setText(user.getFirst_name());
        userDistanceTV.setText(distanceStr);
        loadUserPic(user);
        // Shared traits are worked out asynchronously against the head of the cached list, not
        // against the user passed in here.
        checkSimilar();

        if (user.getVerified()) {
            verificationBadge.setVisibility(View.VISIBLE);
        } else {
            verificationBadge.setVisibility(View.GONE);
        }

        highthereBtn.setEnabled(true);
        byethereBtn.setEnabled(true);
        rewindBtn.setEnabled(mIsRewindEnable);
    }

    /**
     * Runs on resume. When the detail screen left the HighThereOnDetail flag set, both this flag
     * and the profile-changed flag are cleared. If ByeThereOnDetail was also set, the current head
     * is passed to ProfileActivity.updateStack. Then the card moves on to the next connection.
     */
    private void handleLayout() {
        // check if was on detail
        if (HighTherePrefs.getHighThereOnDetail()) {

            HighTherePrefs.setHighThereOnDetail(false);
            HighTherePrefs.setProfileChanged(false);

            if (HighTherePrefs.getByeThereOnDetail()) {
                HighTherePrefs.setByeThereOnDetail(false);

                final ProfileActivity activity = (ProfileActivity) getActivity();
                final List<User> connectionsList = UserHelper.getCurrentConnectionList();

                if (connectionsList != null && !connectionsList.isEmpty()) {
                    activity.updateStack(connectionsList.get(0));
                }
            }
            loadNextConnection();
        }
    }

    /**
     * Shows the connection's picture and, when there is a video, loads it into the player behind
     * the picture. It then animates both the picture and the video container in, choosing the undo
     * animation after a rewind.
     */
    private void loadUserPic(final User user) {
        videoContainer.setVisibility(View.INVISIBLE);
        profileImageView.setEnabled(true);
        profileImageView.setVisibility(View.VISIBLE);
        user.loadImage(profileImageView);

        if (user.hasVideo()) {
            videoContainer.setVisibility(View.VISIBLE);

            // The video file name comes from Uploader.getHash of the numeric user id, plus ".mp4",
            // under the sample-media-bucket path of Uploader.storage().
            final int userHash = Integer.valueOf(user.getId() + "");
            final String fileName = Uploader.getHash(userHash) + ".mp4";
            final String preAddress = Uploader.storage() + "/sample-media-bucket/";
            final String videoURL = preAddress + fileName;

            // The player is set up only for a well-formed URL. The video view stays hidden until
            // onVideoPrepared, so the picture is seen while it buffers.
            if (URLUtil.isValidUrl(videoURL)) {
                videoPlayBtn.setVisibility(View.INVISIBLE);
                videoView.setVisibility(View.INVISIBLE);
                videoView.setOnMeets(true);
                videoView.setDataSource(videoURL);
                videoView.setListener(new TextureVideoView.MediaPlayerListener() {
                    @Override
                    public void onVideoPrepared() {
                        videoView.setVisibility(View.VISIBLE);
                        videoView.play();
                    }

                    @Override
                    public void onVideoEnd() {
                        // The play button is shown again when a video ends and hidden while it
                        // plays. The view check avoids touching a view that has already been
                        // destroyed.
                        if (getView() != null) {
                            getView().findViewById(R.id.iv_play_btn).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onVideoPlaying() {
                        if (getView() != null) {
                            getView().findViewById(R.id.iv_play_btn).setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

        } else {
            videoContainer.setVisibility(View.INVISIBLE);
        }

        Animation animConnection;
        // isUndo chooses the reverse entry animation for a card brought back by rewind.
        if (isUndo) {
            animConnection = AnimationUtils.loadAnimation(getActivity(), R.anim.undo_next_anim);
        } else {
            animConnection = AnimationUtils.loadAnimation(getActivity(), R.anim.new_connection_anim);
        }

        animConnection.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The multi-image marker appears only after the animation, and only when the
                // connection has more than one image URL.
                if (user.getImageUrls() != null && user.getImageUrls().length > 1) {
                    multiImageView.setVisibility(View.VISIBLE);
                } else {
                    multiImageView.setVisibility(View.GONE);
                }

                isUndo = false;

                if (user.hasVideo()) {
                    videoPlayBtn.setVisibility(View.INVISIBLE);
                } else {
                    videoPlayBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        profileImageView.startAnimation(animConnection);
        videoContainer.startAnimation(animConnection);
    }

    /**
     * Reads the current user and the head of the cached list off the main thread, then shows
     * shared mood, consumption and energy. If none match, it shows the connection's own values
     * instead. If either user is missing, the card is disabled.
     */
    private void checkSimilar() {

        new AsyncTask<Void, Void, Void>() {

            User currentUser, currentConnection;

            {
                currentUser = null;
                currentConnection = null;
            }

            @Override
            protected Void doInBackground(Void... params) {
                currentUser = UserHelper.getCurrentUser();
                final List<User> userList = UserHelper.getCurrentConnectionList();
                if (!userList.isEmpty()) {
                    currentConnection = userList.get(0);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (MeetPeopleFragment.this.isAdded()) {
                    if (currentUser != null && currentConnection != null) {
                        if (getView() != null) {
                            final boolean similarStatus = checkStatus(currentUser, currentConnection);
                            final boolean similarConsume = checkConsume(currentUser, currentConnection);
                            final boolean similarEnergy = checkEnergy(currentUser, currentConnection);
                            boolean hasSimilarity = false;
                            // A trait counts as shared only when its check returned true, which
                            // needs both a matching value and a recognised icon.
                            if (similarStatus || similarConsume || similarEnergy) {
                                hasSimilarity = true;
                            }
                            if (hasSimilarity) {
                                ((TextView) getView().findViewById(R.id.similar_text)).setText(R.string.similar);
                            } else {
                                // With nothing in common, the card switches to an "is interested"
                                // style and lists the connection's own traits.
                                loadNothingSimilarProfile(currentConnection);
                            }
                        }
                    } else {
                        disableLayout();
                    }
                }
            }
        }.execute();
    }

    /**
     * Passing the connection as both arguments makes every check compare a value with itself, so
     * each non-empty trait is shown with its icon; the return values are not needed.
     */
    private void loadNothingSimilarProfile(final User connection) {
        similarTV.setText(R.string.is_interested);
        checkStatus(connection, connection);
        checkConsume(connection, connection);
        checkEnergy(connection, connection);
    }

    /**
     * Shows the mood row only when both users have a status and the statuses are equal ignoring
     * case. The icon is picked by substring. Later checks override earlier ones, so a status
     * containing both the stay-in and chat strings gets the chat icon. It returns true only when
     * an icon was found.
     */
    private boolean checkStatus(final User me, final User connection) {
        boolean result = false;
        // Hidden first, so a row left visible by the previous card does not carry over when this
        // card has no match.
        moodContainer.setVisibility(View.GONE);
        similarMood.setVisibility(View.INVISIBLE);

        Drawable similarImage = null;

        final String status = me.getStatus();
        if (!TextUtils.isEmpty(status) &&
                !TextUtils.isEmpty(connection.getStatus())) {

            if (status.equalsIgnoreCase(connection.getStatus())) {
                moodContainer.setVisibility(View.VISIBLE);
                similarMood.setVisibility(View.VISIBLE);
                similarMood.setText(me.getStatus());

                if (status.contains(getString(R.string.stay_in))) {
                    similarImage = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_stay_in);
                }

                if (status.contains(getString(R.string.go_out))) {
                    similarImage = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_go_out);
                }

                if (status.contains(getString(R.string.chat))) {
                    similarImage = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_chat);
                }

                similarMood.setCompoundDrawablesWithIntrinsicBounds(null, null, null, similarImage);
            }

            // A matching status that contains none of the three known strings still shows its text
            // but returns false, so it does not count as a similarity.
            if (similarImage != null) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Shows the consumption row when both users have a method and User.getSimilarIngestionMethod
     * gives a non-empty text. The icon is chosen from the current user's own preference, with
     * later matches winning. It returns true only when an icon was found.
     */
    private boolean checkConsume(final User me, final User connection) {
        boolean result = false;
        smokeContainer.setVisibility(View.GONE);
        similarPreference.setVisibility(View.INVISIBLE);

        Drawable similarImage = null;

        final String consumePreference = me.getIngestion_method();

        if (!TextUtils.isEmpty(consumePreference) &&
                !TextUtils.isEmpty(connection.getIngestion_method())) {

            final String similar = me.getSimilarIngestionMethod(getActivity(), connection);
            if (!TextUtils.isEmpty(similar)) {
                smokeContainer.setVisibility(View.VISIBLE);
                similarPreference.setVisibility(View.VISIBLE);
                similarPreference.setText(similar);

                if (consumePreference.contains(getString(R.string.smoking))) {
                    similarImage = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_smoking);
                }

                if (consumePreference.contains(getString(R.string.edibles))) {
                    similarImage = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_edibles);
                }

                if (consumePreference.contains(getString(R.string.vaporizing))) {
                    similarImage = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_vapor);
                }

                // The all-good preference wins over the other icons and replaces the shared text
                // with the all-kinds label.
                if (consumePreference.contains(getString(R.string.all_good))) {
                    similarImage = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_all_good);
                    similarPreference.setText(getString(R.string.all_kinds));
                }

                similarPreference.setCompoundDrawablesWithIntrinsicBounds(null, null, null, similarImage);
            }

            if (similarImage != null) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Shows the energy row when both levels are non-empty and equal ignoring case. The icon is
     * chosen by exact match against the high, medium and low strings. It returns true only when
     * one of these matched.
     */
    private boolean checkEnergy(final User me, final User connection) {
        boolean result = false;
        energyContainer.setVisibility(View.GONE);
        similarEnergy.setVisibility(View.INVISIBLE);

        Drawable similarImage = null;

        final String energy = me.getEnergy_level();

        if (!TextUtils.isEmpty(energy) &&
                !TextUtils.isEmpty(connection.getEnergy_level())) {

            if (energy.equalsIgnoreCase(connection.getEnergy_level())) {
                energyContainer.setVisibility(View.VISIBLE);
                similarEnergy.setVisibility(View.VISIBLE);
                similarEnergy.setText(me.getEnergy_level());

                if (energy.equalsIgnoreCase(getString(R.string.high))) {
                    similarImage = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_hi_energy);
                }

                if (energy.equalsIgnoreCase(getString(R.string.medium))) {
                    similarImage = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_med_energy);
                }

                if (energy.equalsIgnoreCase(getString(R.string.low))) {
                    similarImage = ContextCompat.getDrawable(getActivity(), R.mipmap.icon_profile_low_energy);
                }

                similarEnergy.setCompoundDrawablesWithIntrinsicBounds(null, null, null, similarImage);
            }

            if (similarImage != null) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Shows the head of the list if it is valid. Otherwise it skips it through loadNextConnection,
     * which calls back here with the shortened list. After MAX_INVALID_USERS skips in a row, or on
     * an empty list, it disables the card and shows the no-results alert.
     */
    public void updateLayout(final List<User> connectionList) {
        // Example: 20 invalid heads in a row raise mInvalidCount to 20, so the next call stops
        // here even if the list still holds users.
        if (connectionList == null || connectionList.isEmpty() || mInvalidCount >= MAX_INVALID_USERS) {
            disableLayout();
            showNoHighThereAlert();
        } else {
            mCurrentConnection = connectionList.get(0);

            if (mCurrentConnection.isValid()) {
                mInvalidCount = 0;
                updateLayout(mCurrentConnection);
            } else {
                // When loadNextConnection empties the list, it fetches a new page instead, and the
                // count carries over into that page.
                mInvalidCount++;
                loadNextConnection();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bt_menu:
                mCallback.openDrawer();
                break;
            case R.id.bt_options:
                mConnectionCallback.onReport(mCurrentConnection, true);
                break;
            case R.id.bt_connect:
                connect(mCurrentConnection, true);
                break;
            case R.id.bt_rewind:
                rewind();
                break;
            case R.id.bt_next:
                skip(mCurrentConnection, true);
                break;
            case R.id.profile_pic:
                loadConnectionProfile(mCurrentConnection, false);
                break;
            case R.id.bt_show_info:
            case R.id.info_container:
            case R.id.scroll_info_container:
            case R.id.text_info_container:
                showInfo();
                break;
            case R.id.bt_gender_both:
            case R.id.bt_gender_female:
            case R.id.bt_gender_male:
                updateGender(view);
                break;
            case R.id.text_invite:
                ((ProfileActivity) getActivity()).onShare();
                break;
            case R.id.text_support:
                ((ProfileActivity) getActivity()).help();
                break;
            case R.id.filter_bt:
                showFilter();
                break;
            case R.id.iv_play_btn:
                loadConnectionProfile(mCurrentConnection, false);
                break;
                
            default: break;
        }
    }

    /**
     * Toggles the info panel between visible and invisible.
     */
    public void showInfo() {
        if (infoContainer.getVisibility() == View.VISIBLE) {
            infoContainer.setVisibility(View.INVISIBLE);
        } else {
            infoContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first connection request for this user goes to onFirstConnect and leaves the card as it
     * is. Later requests disable the card and go to onConnect. A call with animated true hides the
     * multi-image marker and the play button before the host handles the request; the swipe path
     * passes false.
     */
    public void connect(final User currentConnection, final boolean animated) {

        if (HighTherePrefs.isFirstConnectionRequest(getActivity(), UserHelper.getCurrentUser().getId())) {
            mConnectionCallback.onFirstConnect(currentConnection);
        } else {
            disableLayout();
            if (animated) {
                multiImageView.setVisibility(View.GONE);
                videoPlayBtn.setVisibility(View.GONE);
            }
            mConnectionCallback.onConnect(currentConnection);
        }
    }

    /**
     * Disables the card and hands the connection to onSkip. As in connect, the animated flag only
     * controls hiding the overlays.
     */
    public void skip(final User currentConnection, boolean animated) {
        disableLayout();
        if (animated) {
            multiImageView.setVisibility(View.GONE);
            videoPlayBtn.setVisibility(View.GONE);
        }
        mConnectionCallback.onSkip(currentConnection);
    }

    /**
     * Plays the undo animation on the picture and video, then asks the host to rewind once it
     * ends. isUndo makes the card that comes back use the reverse entry animation.
     */
    public void rewind() {
        isUndo = true;
        Animation undo_connection_anim = AnimationUtils.loadAnimation(getActivity(), R.anim.undo_connection_anim);

        undo_connection_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mConnectionCallback.onRewind();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        multiImageView.setVisibility(View.GONE);
        videoPlayBtn.setVisibility(View.GONE);
        profileImageView.startAnimation(undo_connection_anim);
        videoContainer.startAnimation(undo_connection_anim);

    }

    /**
     * Removes the current head from the cached list and saves it. It shows the new head, or
     * fetches a new page when the list is now empty or there was no list to begin with.
     */
    public void loadNextConnection() {
        // delete connection from list and reload list
        final List<User> connectionsList = UserHelper.getCurrentConnectionList();
        if (connectionsList != null && !connectionsList.isEmpty()) {
            connectionsList.remove(0);
            UserHelper.saveCurrentConnectionList(connectionsList);
            if (connectionsList.isEmpty()) {
                loadConnections(mGenderFilter);
            } else {
                updateLayout(connectionsList);
            }
        } else {
            disableLayout();
            loadConnections(mGenderFilter);
        }
    }

    /**
     * Closes the filter panel without an animation and restores the buttons it disabled. It
     * reloads connections only if the gender or distance differs from the snapshot taken when the
     * panel opened. It does nothing when the panel is not visible.
     */
    public void closeFilter() {
        if (getView() != null && mFilterContainer.getVisibility() == View.VISIBLE) {
            mFilterContainer.setVisibility(View.GONE);
            getView().findViewById(R.id.filter_bt).setSelected(false);
            profileImageView.setEnabled(true);
            byethereBtn.setEnabled(true);
            highthereBtn.setEnabled(true);
            rewindBtn.setEnabled(mIsRewindEnable);
            optionsBtn.setEnabled(true);

            // Example: the panel opened at 50 miles and the slider was moved to 100, so
            // checkDistance (50) differs from the saved 100 and a reload follows.
            if (!checkGender.equalsIgnoreCase(mGenderFilter) ||
                    checkDistance != HighTherePrefs.getSearchDistance()) {
                loadConnections(mGenderFilter);
            }
        }
    }

    /**
     * Snapshot of the distance and gender taken when the filter panel opens, compared on close to
     * decide whether to fetch again.
     */
    int checkDistance = 0;
    String checkGender = "";

    /**
     * Toggles the filter panel with a show or hide animation. Opening hides the info panel,
     * disables card actions and takes the snapshot. Closing mirrors closeFilter, including the
     * reload check.
     */
    public void showFilter() {

        if (getView() != null) {

            Animation anim;

            if (mFilterContainer.getVisibility() == View.VISIBLE) {
                anim = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_anim);
                mFilterContainer.setVisibility(View.GONE);
                getView().findViewById(R.id.filter_bt).setSelected(false);
                profileImageView.setEnabled(true);
                byethereBtn.setEnabled(true);
                highthereBtn.setEnabled(true);
                rewindBtn.setEnabled(mIsRewindEnable);
                optionsBtn.setEnabled(true);

                if (!checkGender.equalsIgnoreCase(mGenderFilter) || checkDistance != HighTherePrefs.getSearchDistance()) {
                    loadConnections(mGenderFilter);
                }
            } else {
                View infoContainer = getView().findViewById(R.id.info_container);
                if (infoContainer.getVisibility() == View.VISIBLE) {
                    infoContainer.setVisibility(View.INVISIBLE);
                }
                anim = AnimationUtils.loadAnimation(getActivity(), R.anim.show_anim);
                mFilterContainer.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.filter_bt).setSelected(true);
                profileImageView.setEnabled(false);
                byethereBtn.setEnabled(false);
                highthereBtn.setEnabled(false);
                rewindBtn.setEnabled(false);
                optionsBtn.setEnabled(false);
                
                // Taken only on open, so changes made while the panel is open are measured against
                // the values from before it opened.
                checkDistance = HighTherePrefs.getSearchDistance();
                checkGender = mGenderFilter;
            }

            // The filter button is disabled while the panel animates, so a second tap cannot start
            // an opposite animation mid-way.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    getView().findViewById(R.id.filter_bt).setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getView().findViewById(R.id.filter_bt).setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mFilterContainer.startAnimation(anim);
        }
    }

    /**
     * Reads the profile-changed flag off the main thread. It shows the cached list when the flag
     * is false and the list is non-empty. Otherwise it clears the flag and fetches a new page, so
     * an empty cache also causes a fetch.
     */
    private class ProfileChangedTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return HighTherePrefs.getProfileChanged();
        }

        @Override
        protected void onPostExecute(Boolean profileChanged) {
            super.onPostExecute(profileChanged);

            boolean reload = profileChanged;
            if (!reload) {
                final List<User> connectionList = UserHelper.getCurrentConnectionList();
                if (connectionList != null && !connectionList.isEmpty()) {
                    updateLayout(connectionList);
                } else {
                    reload = true;
                }
            }

            if (reload) {
                HighTherePrefs.setProfileChanged(false);
                loadConnections(mGenderFilter);
            }
        }
    }

    /**
     * The dialog is created on first use and reused afterwards. The isShowing check keeps repeated
     * empty results from stacking it.
     */
    private void showNoHighThereAlert() {

        if (!this.isAdded()) {
            return;
        }

        if (mNoHighThereDialog == null) {
            mNoHighThereDialog = DialogUtils.createNoHighThereDialog(getActivity());
        }
        if (!mNoHighThereDialog.isShowing()) {
            mNoHighThereDialog.show();
        }
    }

    /**
     * Clears and disables the card so no stale connection can be acted on while waiting. It does
     * nothing once the view is gone.
     */
    private void disableLayout() {

        if (getView() != null) {
            highthereBtn.setEnabled(false);
            byethereBtn.setEnabled(false);
            profileImageView.setEnabled(false);
            profileImageView.setVisibility(View.INVISIBLE);
            firstNameTV.setText("");
            userDistanceTV.setText("");
            verificationBadge.setVisibility(View.GONE);
            similarMood.setVisibility(View.GONE);
            similarPreference.setVisibility(View.GONE);
            similarEnergy.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMoving = false;
                // The card's layout position is saved so the drag offset can be added to it and
                // the card returned there afterwards.
                mProfilePicPosition = new Point(v.getLeft(), v.getTop());
                mDownX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                // The card follows the finger; once it has moved past the touch slop, ACTION_UP
                // is a swipe, not a tap.
                isMoving |= Math.abs(event.getRawX() - mDownX) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                v.setX(mProfilePicPosition.x + event.getRawX() - mDownX);
                break;
            case MotionEvent.ACTION_UP:
                if (!isMoving) {
                    loadConnectionProfile(mCurrentConnection, false);
                } else {
                    // Example: left 40 and width 200 give a threshold of 40 + 100, so a release at
                    // x 150 connects, one at x -70 (below -60) skips, and one at x 90 snaps back.
                    if (v.getX() > mProfilePicPosition.x + (v.getWidth() / 2)) {
                        connect(mCurrentConnection, false);
                    } else if (v.getX() < mProfilePicPosition.x - (v.getWidth() / 2)) {
                        skip(mCurrentConnection, false);
                    } else {
                        // A short drag that snaps back shows the multi-image marker again if the
                        // connection has more than one image.
                        if (mCurrentConnection.getImageUrls() != null && mCurrentConnection.getImageUrls().length > 1) {
                            multiImageView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Every swipe ends with the card back at its starting position, whether or not
                    // it triggered an action.
                    v.setX(mProfilePicPosition.x);
                }
                break;
            default:
                break;
        }
        // Returning true consumes every event, so the picture keeps receiving the move and up
        // events of the gesture.
        return true;
    }

    /**
     * Selects the tapped gender button and saves the filter on the current user. Tapping the
     * already selected button does nothing. No fetch happens here; closing the filter panel
     * compares against checkGender and reloads.
     */
    private void updateGender(final View view) {
        if (!view.isSelected()) {
            genderBothBtn.setSelected(false);
            genderMaleBtn.setSelected(false);
            genderFemaleBtn.setSelected(false);
            view.setSelected(true);

            genderTV.setText(getString(R.string.men_women));
            // Starts from both genders, with the empty string as the filter. The switch narrows it
            // only for the male and female buttons, so the both button keeps the empty filter.
            mGenderFilter = "";

            switch (view.getId()) {
                case R.id.bt_gender_male:
                    mGenderFilter = User.MALE;
                    genderTV.setText(getString(R.string.men));
                    break;
                case R.id.bt_gender_female:
                    mGenderFilter = User.FEMALE;
                    genderTV.setText(getString(R.string.women));
                    break;
            }

            // Stops the current video, since the shown connection may no longer match the new
            // filter.
            videoView.stop();
            final User user = UserHelper.getCurrentUser();
            user.setGenderFilter(mGenderFilter);
            UserHelper.saveCurrentUser(user);
        }
    }

    /**
     * Stores the state for later re-enables, and when a view exists applies it with an alpha of
     * 1.0 when enabled or 0.4 when disabled.
     */
    public void updateRewindButton(final boolean enable) {
        mIsRewindEnable = enable;
        if (getView() != null) {
            rewindBtn.setEnabled(enable);
            if (enable) {
                rewindBtn.setAlpha(1.0f);
            } else {
                rewindBtn.setAlpha(0.4f);
            }
        }
    }
}
