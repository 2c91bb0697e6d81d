/*
 * Shows joints found by a hashtag, an author name or the user's own joints, in a list that pages
 * further as the user scrolls. A search intent, a view link, the own-joints action, the search bar
 * or a pull to refresh starts findJoints. findJoints waits for a HighThereAES key and then calls
 * the ApiClient method that fits mType. Each JointCallback decrypts its answer with its own key
 * and hands it to setListItems, which replaces or appends items depending on fromSearchBar,
 * isNextPage and the refresh state. endLoading then clears those flags and mLoading, so the scroll
 * listener may ask for the next page again.
 */
package com.solrelix.highthere.activities;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.R;
import com.solrelix.highthere.adapters.DailyJointAdapter;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.listeners.DailyJointListener;
import com.solrelix.highthere.model.AWS;
import com.solrelix.highthere.model.HitsModel;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.AESCallBack;
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.utils.HighThereAES;
import com.solrelix.highthere.utils.JointHelper;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.utils.Util;
import com.solrelix.highthere.views.FastVideoView;
import com.solrelix.highthere.views.StyleableEditText;
import com.solrelix.highthere.views.StyleableTextView;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class JointSearchActivity extends AppCompatActivity {

    /**
     * Holds the shown joints; its last item's id anchors each next-page request, and its count
     * decides in setListItems whether a result replaces or appends.
     */
    DailyJointAdapter adapter;
    /**
     * The latest decrypted result from JointCallback, passed straight on to setListItems.
     */
    List<JointModel> mJoints = new ArrayList<>();
    List<JointModel> mNewJoints = new ArrayList<>();

    SwipeRefreshLayout mRefreshLayout;
    StyleableEditText searchView;
    ProgressBar mProgressBar;
    RecyclerView mRecyclerView;
    Toolbar toolbar;
    View empty;
    /**
     * Paging guard: set by the scroll listener before loadNextPage, and cleared by endLoading or
     * by loadNextPage itself when no pages remain.
     */
    boolean mLoading;
    LinearLayoutManager mLinearLayout;
    String mQueryString;

    /**
     * Snapshot of the layout manager's counts, refreshed on each drag start or scroll stop for the
     * paging check.
     */
    int pastVisiblesItems, totalItemCount, visibleItemCount;
    /**
     * The item view that was fully visible at the previous scroll stop, so its video can be paused
     * when another item takes its place.
     */
    private View oldFocusedLayout;
    private View currentFocusedLayout;
    /**
     * Credentials from getAWSCredentials, handed to the delete dialog; null until that request
     * succeeds.
     */
    public AWS mAWS;

    private static final String TAG = "JointSearchActivity";
    public static boolean IS_LOG = false;
    /**
     * Writes debug output only while IS_LOG is true; IS_LOG is public and static, so it can be
     * switched on for every instance at once.
     */
    public static void log(String message) {
        if (IS_LOG) {
            Log.d(TAG, message);
        }
    }

    private boolean loading = false;
    int pageNumber = 0;

    // local static references
    static final int UPDATE_JOINT_REQUEST = 123;
    /**
     * Query kinds: setmType picks AUTHOR_QUERY or HASHTAG_QUERY from the query's first character,
     * MY_JOINTS_ACTION selects MY_QUERY, and findJoints picks the API call from the kind.
     */
    public static final int AUTHOR_QUERY = 100, HASHTAG_QUERY = 200, MY_QUERY = 300;
    /**
     * Intent action that opens this screen on the user's own joints, with the search bar hidden.
     */
    public static final String MY_JOINTS_ACTION = "MY_JOINTS_ACTION";
    public static final String TYPE = "joint_query_type";
    /**
     * Extra key under which the detail screen returns an edited joint for handleUpdateJoint.
     */
    public static final String UPDATED_JOINT = "UPDATED_JOINT";

    /**
     * Starts as HASHTAG_QUERY until handleIntent or a search sets it; loadNextPage reads it, so
     * later pages keep the kind of the first query.
     */
    int mType = HASHTAG_QUERY;
    private boolean fromSearchBar = false;
    /**
     * Set once a response comes back empty. While true, loadNextPage sends nothing.
     * refreshContent and a new search clear it.
     */
    private boolean isLastJoint = false;
    /**
     * True while a next-page request is in flight, so setListItems appends its answer instead of
     * replacing the list.
     */
    private boolean isNextPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joint_search);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Entry animation; onBackPressed and the home button play the matching exit animation.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_scale_to_min);

        searchView = (StyleableEditText) findViewById(R.id.search_view);
        searchView.setFocusable(false);
        searchView.setFocusableInTouchMode(true);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is handled; a blank query is still consumed
                // but starts no request.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = searchView.getText().toString().trim();
                    if (!TextUtils.isEmpty(query)) {
                        // fromSearchBar makes setListItems replace the current list, and clearing
                        // isLastJoint lets paging resume for the new query.
                        fromSearchBar = true;
                        isLastJoint = false;
                        mQueryString = query;
                        // setmType stores the query's kind in mType as well, so next-page requests
                        // use the same kind.
                        findJoints(mQueryString, setmType(mQueryString));
                    }
                    handled = true;
                }
                return handled;
            }
        });
        // Keeps the keyboard closed when the screen opens.
        Util.hideSoftKeyboard(this, searchView);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_1);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);

        empty = findViewById(R.id.empty_list_layout);

        mRecyclerView = (RecyclerView) findViewById(R.id.joint_recycler_view);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pull_refresh);
        // A pull sets the layout's refreshing state, and setListItems reads that state together
        // with isNextPage to replace rather than append.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                log("Refreshing");
                refreshContent();
            }
        });

        mLinearLayout = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearLayout);
        mRecyclerView.setHasFixedSize(true);

        // The adapter gets the empty-list layout so it can switch that view itself.
        adapter = new DailyJointAdapter(this, empty);
        adapter.setDailyJointAdapterListener(mDailyJointListener);
        mRecyclerView.setAdapter(adapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // On each scroll stop, video handling follows the first item that is fully
                // visible; a position of -1 (none fully visible) skips it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    int positionView = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    log("PositionView: " + positionView);
                    if (positionView >= 0) {
                        JointModel joint = adapter.getItem(positionView);
                        // The previous focused item, if it is a video view, has its play label
                        // hidden, and if its video was playing it is paused and the label shown
                        // again, so the label ends up visible only on a video that was stopped
                        // here.
                        if (oldFocusedLayout != null && oldFocusedLayout.getTag() != null &&
                                oldFocusedLayout.getTag().equals(getString(R.string.video_tag))) {
                            FastVideoView jointVideoView = (FastVideoView) oldFocusedLayout.findViewById(R.id.joint_videoview);
                            StyleableTextView playBtn = (StyleableTextView) oldFocusedLayout.findViewById(R.id.play_button_label);

                            playBtn.setVisibility(View.GONE);

                            if (jointVideoView.isPlaying()) {
                                jointVideoView.pause();
                                log("Playing - Stopped and suspended");

                                if (playBtn.getVisibility() == View.GONE) {
                                    playBtn.setVisibility(View.VISIBLE);
                                }

                            } else {
                                log("not playing");
                            }
                        }

                        currentFocusedLayout = ((LinearLayoutManager) recyclerView.getLayoutManager()).findViewByPosition(positionView);
                        // For the newly focused video item nothing starts playing; the play label
                        // is only shown when the joint is a video joint and its video is not
                        // already playing.
                        if (currentFocusedLayout.getTag() != null && currentFocusedLayout.getTag().equals(getString(R.string.video_tag))) {
                            FastVideoView jointVideoView = (FastVideoView) currentFocusedLayout.findViewById(R.id.joint_videoview);
                            StyleableTextView playBtn = (StyleableTextView) currentFocusedLayout.findViewById(R.id.play_button_label);

                            // type 2 is a video joint
                            if (joint.getType() == JointModel.VIDEO_JOINT) {
                                log("starting?");

                                if (!jointVideoView.isPlaying() && playBtn.getVisibility() == View.GONE) {
                                    playBtn.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        // Remembered so the next scroll stop can pause this item's video.
                        oldFocusedLayout = currentFocusedLayout;
                    }
                }

                // Paging check when a drag starts or scrolling stops. Example: 5 children, first
                // visible position 15, 20 items gives 5 + 15 >= 20, so the next page loads.
                // mLoading stays true until the page's answer or failure clears it, so only one
                // page request is started at a time.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    if (!mLoading) {
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            mLoading = true;
                            loadNextPage();
                        }
                    }
                }
            }
        });

        handleIntent();
        // Fetched once per screen; the delete dialog uses whatever it holds at the time.
        getAWSCredentials();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("on Resume");
        // When JointHelper reports a joint deleted from the detail screen, it is removed here by
        // id and the id is cleared, so the removal happens once.
        if (adapter != null && JointHelper.getDeleteJointFromDetail()) {
            long id = JointHelper.getJointIdToDelete();
            adapter.removeJointById(id);
            JointHelper.clearJointIdToDelete();
            log("on delete by id");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.anim_scale_to_max, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity has returned a result
        if (resultCode == RESULT_OK && requestCode == UPDATE_JOINT_REQUEST) {
            handleUpdateJoint(data);
        }
    }

    private void handleUpdateJoint(Intent data) {
        // A missing intent or extra leaves the list unchanged; otherwise the adapter swaps the
        // edited joint in for the shown one.
        if (null != data && data.hasExtra(UPDATED_JOINT)) {
            final JointModel joint = (JointModel) data.getSerializableExtra(UPDATED_JOINT);
            adapter.swapNewIn(joint);
        }
    }

    public void loadNextPage() {
        // Once an empty page has set isLastJoint, nothing is sent and mLoading is released so
        // later scrolls can check again.
        if (!isLastJoint) {
            // The id of the last joint in the list goes with the request, so each page continues
            // from the end of what is shown.
            final JointModel joint = adapter.getItem(adapter.getItemCount() - 1);
            long jointId = joint.getId();
            log("jointId: " + jointId);
            // Setting the refreshing state and isNextPage together is what makes setListItems
            // append this answer.
            mRefreshLayout.setRefreshing(true);
            isNextPage = true;
            findJointsWithPage(mQueryString, getmType(), jointId);
        } else {
            mLoading = false;
        }
    }

    private void handleIntent() {
        // Get the intent, verify the action and get the query

        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // retrieve query string
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The typed query is trimmed, its kind is taken from its first character, and it is
            // shown in the search field before the request starts.
            mQueryString = query.trim();
            mType = setmType(mQueryString);
            searchView.setText(mQueryString);

            findJoints(mQueryString, mType);

        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = getIntent().getData();
            String tag = uri.toString().split("/")[3];
            mQueryString = tag.trim();
            mType = setmType(mQueryString);

            // The kind is set while the "@" is still present; then the leading "@" is dropped, and
            // a trailing "@" leads to every "@" being removed, e.g. "@name@" becomes "name".
            if (mQueryString.startsWith("@", 0) && mType == AUTHOR_QUERY) {
                mQueryString = mQueryString.substring(1);
                if (mQueryString.endsWith("@")) {
                    mQueryString = mQueryString.replace("@", "");
                }
            }
            searchView.setText(mQueryString);

            findJoints(mQueryString, mType);

        } else if (MY_JOINTS_ACTION.equals(intent.getAction())) {
            // The own-joints request sends the literal "true" as its query and hides the search
            // bar, since there is nothing to type.
            mType = MY_QUERY;
            mQueryString = "true";
            findJoints(mQueryString, mType);
            searchView.setVisibility(View.GONE);
            toolbar.setTitle(R.string.my_joints);
        }
    }

    /**
     * Re-runs the current query from the start; because the pull has set refreshing and isNextPage
     * is false, setListItems replaces the list.
     */
    private void refreshContent() {
        isLastJoint = false;
        findJoints(mQueryString, mType);
    }

    private void findJoints(final String queryString, final int type) {
        log("find joint queryString: " + queryString);
        log("find joint type: " + type);

        // A new HighThereAES for every request; its key travels with this request's callback to
        // decrypt the answer.
        final HighThereAES highThereAES = new HighThereAES();
        highThereAES.setmAESListener(new HighThereAES.AESListener() {
            @Override
            public void onKeyReady(boolean isReady) {
                // Without a ready key nothing is sent.
                if (isReady) {
                    JointCallback jointCallback = getCallback();
                    jointCallback.setHighThereAES(highThereAES);

                    // A kind other than the three codes sends no request.
                    switch (type) {
                        case AUTHOR_QUERY:
                            ApiClient.getClient().getDailyJointAuthor(queryString, highThereAES.getAppResult(), jointCallback);
                            break;
                        case HASHTAG_QUERY:
                            ApiClient.getClient().getDailyJointHash(queryString, highThereAES.getAppResult(), jointCallback);
                            break;
                        case MY_QUERY:
                            ApiClient.getClient().getMyDailyJoints(queryString, highThereAES.getAppResult(), jointCallback);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // The listener is set before getKey, so it is in place when the key is reported.
        highThereAES.getKey();
    }

    /**
     * Same flow as findJoints, but each API call also carries viewId, the id of the last shown
     * joint, to ask for the following page.
     */
    private void findJointsWithPage(final String queryString, final int type, final long viewId) {
        log("find joint: " + queryString);
        final HighThereAES highThereAES = new HighThereAES();
        highThereAES.setmAESListener(new HighThereAES.AESListener() {
            @Override
            public void onKeyReady(boolean isReady) {
                if (isReady) {
                    JointCallback jointCallback = getCallback();
                    jointCallback.setHighThereAES(highThereAES);

                    switch (type) {
                        case AUTHOR_QUERY:
                            ApiClient.getClient().getDailyJointAuthor(queryString, viewId, highThereAES.getAppResult(), jointCallback);
                            break;
                        case HASHTAG_QUERY:
                            ApiClient.getClient().getDailyJointHash(queryString, viewId, highThereAES.getAppResult(), jointCallback);
                            break;
                        case MY_QUERY:
                            ApiClient.getClient().getMyDailyJoints(queryString, viewId, highThereAES.getAppResult(), jointCallback);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        highThereAES.getKey();
    }

    private void getAWSCredentials() {
        ApiClient.getClient().getAWS(new Callback<AWS>() {
            @Override
            public void success(AWS aws, Response response) {
                // On failure mAWS keeps its earlier value, null if no request has succeeded.
                mAWS = aws;
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Opens the report screen with the joint owner's and the joint's ids; REPORT_JOINT_CODE is not
     * handled in onActivityResult here.
     */
    public void reportJoint(User user, JointModel joint) {
        Intent intent = new Intent(this, ReportActivity.class);
        intent.putExtra(ReportActivity.EXTRA_USER_ID, user.getId());
        intent.putExtra(ReportActivity.EXTRA_JOINT_ID, joint.getId());
        Log.d("REPORT", "User UID: " + user.getId());
        Log.d("REPORT", "Joint UID: " + joint.getId());
        startActivityForResult(intent, ReportActivity.REPORT_JOINT_CODE);
    }

    /**
     * Routes the adapter's item events: header and comment taps open the detail screen, media taps
     * the media screen, profile taps the profile screen, and like, subscribe and delete actions
     * talk to the server.
     */
    DailyJointListener mDailyJointListener = new DailyJointListener() {
        @Override
        public void onNewJointsPulled() {
        }

        @Override
        public void onNewHit() {
        }

        @Override
        public void onItemClick(JointModel item, int position) {
        }

        @Override
        public void onHeaderClick(JointModel item, int position) {
            log("onHeader Position Passed: " + position);
            // false marks this as a plain open; the comment button passes true.
            launchActivity(item, false);
        }

        @Override
        public void onProfileClick(User user, int position) {
            log("Profile Position Passed: " + position);
            log("User fName : " + user.getFirst_name());
            // The "fromSearch" extra is true only when the tapped user equals the current user.
            loadUserProfile(user, user.equals(UserHelper.getCurrentUser()));
        }

        @Override
        public void onMediaClick(JointModel item, View view) {
            log("Joint Type : " + item.getType());
            launchMediaActivity(item, null);
        }

        @Override
        public void onLikePressed(final JointModel item, int position, View view) {
            final JointModel joint = item;
            if (joint != null) {
                // The like goes straight to the server; the reply is only logged and the shown
                // joint is not changed here.
                ApiClient.getClient().addLikesToJoint(joint.getId(), new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        log("json:" + jsonElement.toString());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        log("json:" + error.toString());
                    }
                });

                log("Like Pressed: " + position);
                log("Joint Type : " + joint.getType());
                log("Is Joint Liked: " + joint.getLiked());
            }
        }

        @Override
        public void onCommentPressed(JointModel item, int position) {
            log("Like Pressed: " + position);
            log("Joint Type : " + item.getType());
            log("Taking-a-Hit Pressed ");
            launchActivity(item, true);
        }

        @Override
        public void onDeleteJoint(JointModel item, int position) {
            if (item != null) {
                // The dialog receives the adapter and the AWS credentials so it can carry out the
                // deletion.
                DialogUtils.createDeleteJointDialog(JointSearchActivity.this, item, adapter, mAWS).show();
            }
        }

        @Override
        public void onReportJoint(JointModel item, int position) {
            reportJoint(item.getUser(), item);
        }

        @Override
        public void onReportComment(HitsModel item, int position) {

        }

        @Override
        public void onSubscribePressed(final JointModel item, int position) {
            final JointModel joint = item;
            if (joint != null) {
                // Subscribing asks for confirmation first; unsubscribing is sent at once without a
                // dialog.
                if (!joint.getPreferred()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(JointSearchActivity.this)
                            .setTitle("Preferred Joints")
                            .setMessage("Add " + joint.getUser().getFirst_name() + " as a Preferred Joint Supplier?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ApiClient.getClient().subscribeToSupplier(joint.getUser_id(), new Callback<JsonElement>() {
                                        @Override
                                        public void success(JsonElement jsonElement, Response response) {
                                            Log.d("joint", "sub success:" + jsonElement.toString());
                                            // On success every shown joint by the same user is
                                            // marked as preferred, not only the tapped one.
                                            adapter.updateJointsFromUser(item.getUser(), true);
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            Log.d("joint", "sub error:" + error.toString());
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("No", null);
                    alert.show();
                } else {
                    ApiClient.getClient().unSubscribeFromSupplier(joint.getUser_id(), new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement jsonElement, Response response) {
                            Log.d("joint", "unSub Success:" + jsonElement.toString());
                            // On success every shown joint by the same user loses its preferred
                            // mark.
                            adapter.updateJointsFromUser(item.getUser(), false);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.d("joint", "unSub error:" + error.toString());
                        }
                    });
                }
            }
        }

        @Override
        public void onLikesCounterPressed(JointModel jointModel) {

        }
    };

    public void loadUserProfile(User user, boolean connected) {
        Intent userIntent = new Intent(this, ConnectionDetailActivity.class);
        userIntent.putExtra("user", user);
        // The flag is stored under the key "fromSearch" even though it holds whether the user is
        // the current user.
        userIntent.putExtra("fromSearch", connected);
        startActivity(userIntent);
    }

    public void launchActivity(JointModel joint, boolean fromHit) {
        Intent intent = new Intent(this, JointDetailActivity.class);
        intent.putExtra(JointDetailActivity.JOINT, joint);
        intent.putExtra(JointDetailActivity.JOINT_HIT, fromHit);
        // Uses UPDATE_JOINT_REQUEST so an edited joint comes back through onActivityResult.
        startActivityForResult(intent, UPDATE_JOINT_REQUEST);
    }

    public void launchMediaActivity(JointModel joint, View view) {
        Intent intent = new Intent(this, JointMediaActivity.class);
        // The media screen reads the joint under the key "joint"; the view argument is not passed
        // on.
        intent.putExtra("joint", joint);
        startActivity(intent);
    }

    /***************************************************************************
     * Main logic handling searching through tags, authors and private joints
     */

    // Updates the list with search results: replaces the items for a fresh load,
    // a new search or a refresh, and appends them when loading the next page
    public void setListItems(final List<JointModel> items) {
        if (mRecyclerView != null && items != null) {
            // An empty answer sets isLastJoint, so loadNextPage sends nothing more until a new
            // search or refresh.
            if (items.size() == 0) {
                isLastJoint = true;
            }

            mProgressBar.setVisibility(View.VISIBLE);

            // An empty list always takes the answer as is, and a search-bar query always replaces,
            // e.g. a new search while 20 joints are shown replaces them.
            if (adapter.getItemCount() == 0) {
                adapter.swapJoints(items);
            } else if (adapter.getItemCount() > 0 && fromSearchBar){
                adapter.swapJoints(items);
            }
            else if (adapter.getItemCount() > 0 && mRefreshLayout.isRefreshing() && !isNextPage){
                adapter.swapJoints(items);
            }
            else if (adapter.getItemCount() > 0 && !fromSearchBar && isNextPage && mRefreshLayout.isRefreshing()) {
                adapter.addJoints(items);
            }

            log("Show?");
            // The reset runs on the next pass of the view's message queue, after the adapter
            // change has been handed to the list.
            mRecyclerView.post(new Runnable() {
                public void run() {
                    log("post?");
                    if (mProgressBar != null) {
                        endLoading();
                        Util.hideSoftKeyboard(JointSearchActivity.this, searchView);
                    }
                }
            });
        }
    }

    /**
     * Hides the spinners and clears the paging flags, so scrolling and refreshing can ask again.
     */
    private void endLoading() {
        // Clearing mLoading re-enables the scroll paging check, and clearing fromSearchBar and
        // isNextPage returns setListItems to its default choices.
        mProgressBar.setVisibility(View.GONE);
        mLoading = false;
        fromSearchBar = false;
        isNextPage = false;
        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    public int getmType() {
        return mType;
    }

    private int setmType(String queryString) {
        mType = AUTHOR_QUERY;
        boolean isHash = queryString.startsWith("#", 0);
        boolean isAuthor = queryString.startsWith("@", 0);

        if (isHash) {
            mType = HASHTAG_QUERY;
        }
        if (isAuthor) {
            mType = AUTHOR_QUERY;
        }
        log("type: " + mType);
        return mType;
    }

    /**
     * A callback of its own for each request, bound to that request's key, so an earlier answer
     * is never read with a later request's key.
     */
    private JointCallback getCallback() {
        return new JointCallback();
    }

    // Handles the json data returned by the search requests
    private class JointCallback extends AESCallBack {
        /**
         * Expects a JSON array; Gson's getAsJsonArray throws IllegalStateException for any other
         * element.
         */
        @Override
        public void success(JsonElement json, Response response) {
            log("type: " + mType);
            log("json searched: " + json.toString());

            JsonArray jArray = json.getAsJsonArray();
            Gson gson = new Gson();
            List<JointModel> joints = gson.fromJson(jArray, new TypeToken<List<JointModel>>() {
            }.getType());

            try {
                // Decrypts with the key of the HighThereAES attached to this callback, the one
                // used for this request.
                mJoints = getHighThereAES().decryptJoint(joints);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
            setListItems(mJoints);
        }

        @Override
        public void failure(RetrofitError error) {
            // Lets the base callback handle the failure before this screen logs it.
            super.failure(error);
            log(error.toString());
            // The list stays as it is; the flags and spinners are reset as after an answer.
            endLoading();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_connection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result = false;
        // The toolbar's up button closes the screen with the same exit animation as the back
        // button; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.anim_scale_to_max, R.anim.anim_slide_out_right);
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
