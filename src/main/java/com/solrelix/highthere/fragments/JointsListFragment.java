/*
 * Shows one list of joints in a RecyclerView with pull-to-refresh, paging on scroll and a
 * toggleable "load new" card, while the parent DailyJointsFragment does the fetching. In
 * onViewCreated the fragment registers with the parent as the daily or the preferred receiver,
 * chosen by listType, and then checkWhenToPull asks the parent for data. The parent answers
 * through passDailyJoints or passPreferredJoints, which feed setListItems. The loading flag and
 * the refresh spinner's state are shared by the scroll listener, loadNextPage and setListItems,
 * and they decide whether incoming items replace, append to or are merged into the adapter.
 * Adapter events arrive through mDailyJointListener and open the detail, media or profile screens
 * or call the API.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.JointDetailActivity;
import com.solrelix.highthere.activities.JointMediaActivity;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.adapters.DailyJointAdapter;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.listeners.DailyJointListener;
import com.solrelix.highthere.model.AWS;
import com.solrelix.highthere.model.HitsModel;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.utils.JointHelper;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.views.FastVideoView;
import com.solrelix.highthere.views.StyleableTextView;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements both parent listener interfaces, but onViewCreated registers it as only one of them,
 * chosen by listType, and each pass callback applies items only when they match this fragment's
 * listType.
 */
public class JointsListFragment extends Fragment implements DailyJointsFragment.DailyJointFragChildListener,
        DailyJointsFragment.DailyJointPreferredListener{

    public static final String TAG = JointsListFragment.class.getName();
    public static final String LIST_TYPE = "ListType";
    public static final String LIST_LOAD ="ListLoad";
    /**
     * Gates every call to log(); when false, messages are dropped and only the string building
     * remains as cost.
     */
    public static boolean IS_LOG = false;
    /**
     * Filled from the arguments in setArguments, or 0 when the key is absent. It is compared with
     * DAILY_JOINT_TYPE and PREFERRED_JOINT_TYPE to pick the parent listener and decide which pass
     * callback applies items.
     */
    private int listType;
    private boolean isLoad; // don't know if this is needed anymore

    private DailyJointAdapter adapter;

    // Widgets
    View mEmptyView;
    SwipeRefreshLayout mRefreshLayout;
    CardView loadNewJointsBtn;
    RecyclerView mRecyclerView;
    LinearLayoutManager mLinearLayout;

    // Data
    List<JointModel> mJoints;
    List<JointModel> mNewJoints;

    // Pagination
    private boolean isLastJoint = false;
    /**
     * Set true when the scroll listener triggers a page request and when setListItems applies
     * items, and cleared by the runnable setListItems posts. While true it blocks further page
     * requests and scrollToTopList.
     */
    private boolean loading = false;

    // FOR VIDEO PLAYER
    private View oldFocusedLayout;
    private View currentFocusedLayout;
    int pastVisiblesItems, visibleItemCount, totalItemCount;

    DailyJointsFragment mParentFrag;
    public AWS mAWS;
    public static final String UPDATED_JOINT = "UPDATED_JOINT";
    public static final int UPDATE_JOINT_REQUEST = 123;

    public static void log(String msg){
        if (IS_LOG) Log.d(TAG, msg);
    }

    /**
     * The arguments set LIST_LOAD to true, and the overridden setArguments reads both values back
     * into fields at once.
     */
    public static JointsListFragment newInstance(int listType){
        Bundle args = new Bundle();
        args.putInt(LIST_TYPE, listType);
        args.putBoolean(LIST_LOAD, true);

        JointsListFragment jListFrag = new JointsListFragment();
        jListFrag.setArguments(args);

        return jListFrag;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.joints_list_layout,container,false);

        // get parent
        mParentFrag = (DailyJointsFragment)getParentFragment();


        // UI Widgets
        mEmptyView      = view.findViewById(R.id.empty_list_layout);
        mRecyclerView   = (RecyclerView) view.findViewById(R.id.joint_recycler_view);
        mRefreshLayout  = (SwipeRefreshLayout) view.findViewById(R.id.pull_refresh);
        // The swipe gesture turns the spinner on before refreshContent runs, and setListItems
        // relies on that spinner state to replace the list.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                log("Refreshing");
                refreshContent();
            }
        });


        loadNewJointsBtn = (CardView)view.findViewById(R.id.load_new_joints);
        loadNewJointsBtn.setVisibility(View.GONE);
        // A tap passes onTouch true. If the card is showing, it is hidden and the list scrolls to
        // the top; if it is hidden, it is shown.
        loadNewJointsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                log("vamo a ver");
                showLoadNew(true);

            }
        });



        // linear layout manager for the recycler view (only need this once)
        mLinearLayout = new LinearLayoutManager(getActivity().getBaseContext());
        mLinearLayout.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(mLinearLayout);
        mRecyclerView.setHasFixedSize(true);

        // Initializing adapter
        adapter = new DailyJointAdapter(getContext(), mEmptyView);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // When scrolling stops, the first fully visible row becomes the focused row, and a
                // video in the previously focused row is paused.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {


                    int positionView = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

                    log("PositionView: " + positionView);
                    // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION)
                    // when no row is fully visible, for example when the list is empty, so focus
                    // handling is skipped.
                    if (positionView >= 0) {

                        final JointModel joint = adapter.getItem(positionView);
                        if (oldFocusedLayout != null) {

                            if (oldFocusedLayout
                                    .getTag() != null && oldFocusedLayout.getTag()
                                    .equals(getString(R.string.video_tag))) {

                                final FastVideoView jointVideoView = (FastVideoView) oldFocusedLayout
                                        .findViewById(R.id.joint_videoview);
                                final StyleableTextView playBtn = (StyleableTextView) oldFocusedLayout
                                        .findViewById(R.id.play_button_label);
                                // The play label is hidden first and shown again only if a playing
                                // video is paused here; a video that was not playing keeps its
                                // label hidden.
                                playBtn.setVisibility(View.GONE);


                                if (jointVideoView.isPlaying()) {

                                    jointVideoView.pause();
                                    log("Playing - Stopped and suspended");
                                    if(playBtn.getVisibility() == View.GONE){

                                        playBtn.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    log("not playing");
                                }
                            }
                        }
                        currentFocusedLayout = ((LinearLayoutManager)recyclerView.getLayoutManager())
                                .findViewByPosition(positionView);
                        // A row counts as a video row only when its view tag equals the video_tag
                        // string; other rows are left untouched.
                        if(currentFocusedLayout.getTag() != null &&
                                currentFocusedLayout.getTag().equals(getString(R.string.video_tag))){

                            final FastVideoView jointVideoView = (FastVideoView)currentFocusedLayout
                                    .findViewById(R.id.joint_videoview);
                            final StyleableTextView playBtn = (StyleableTextView)currentFocusedLayout
                                    .findViewById(R.id.play_button_label);
                            final View opProgressBar = currentFocusedLayout.findViewById(R.id.progressbar_container);
                            // Playback is never started here. For a video joint that is not
                            // playing, the play label is shown so the user can start it.
                            if(joint.getType() == JointModel.VIDEO_JOINT) {
                                log("starting?");
                                if(!jointVideoView.isPlaying() && playBtn.getVisibility() == View.GONE) {

                                        playBtn.setVisibility(View.VISIBLE);

                                }


                            }

                        }
                        // Remembered so that the next settle can pause this row's video.
                        oldFocusedLayout = currentFocusedLayout;
                    }
                }

                // Page trigger: 4 children starting at position 6 in a 10-item list give 6 + 4 =
                // 10 >= 10, so loading is set and the next page is requested. Further triggers are
                // blocked until loading is cleared.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING ||
                        newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager)
                            recyclerView.getLayoutManager();
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                    if (!loading) {
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount){

                            loading = true;


                                loadNextPage();


                        }
                    }
                }
                // Any drag hides the load-new card.
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING){

                    hideLoadNew();
                }
            }
        });






        return view;


    }

    /**
     * Uses the id of the last adapter item as the paging cursor for the parent's request. It turns
     * the spinner on so that setListItems, seeing nextPage together with refreshing, appends the
     * page.
     */
    private void loadNextPage(){

        if(!isLastJoint) {
            JointModel joint = adapter.getItem(adapter.getItemCount() - 1);


            long jointId = joint.getId();
            log("jointId: " + jointId);

            mRefreshLayout.setRefreshing(true);
            mParentFrag.getJointsForTypeandPage(listType, joint.getId());
        }
    }

    public void setJointsToAdapter(List<JointModel> _joints, boolean nextPage){

        setListItems(_joints, nextPage);

    }

    /**
     * Chooses how to apply items. An empty adapter takes them wholesale, and a non-page delivery
     * with the spinner off goes through loadNewJoints. A next page with the spinner on is
     * appended, and any other delivery with the spinner on, such as pull-to-refresh, replaces the
     * list. A next page arriving with the spinner off matches no branch.
     */
    public void setListItems(List<JointModel> items, boolean nextPage){

        // Nothing is applied before onCreateView has set the RecyclerView, or when the list is
        // null.
        if( mRecyclerView != null && items != null){

            loading = true;
            log("isRefreshing? : "+mRefreshLayout.isRefreshing());
            log("nextPage: "+nextPage);



            // An empty page marks the end, so scroll-triggered paging stops until refreshContent
            // resets the flag.
            if(items.size() == 0){
                isLastJoint = true;

            }


            if (adapter.getItemCount() == 0) {

                adapter.swapJoints(items);

            }else if (adapter.getItemCount() > 0 && !nextPage && !mRefreshLayout.isRefreshing() ) {

                adapter.loadNewJoints(items, true);

            } else if(nextPage && mRefreshLayout.isRefreshing() ){

                adapter.addJoints(items);
            } else if(mRefreshLayout.isRefreshing() ){

                adapter.swapJoints(items);
            }


            // Clearing loading and the spinner is posted to the RecyclerView's queue, so it runs
            // after this call has handed the adapter its change rather than inside it.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    log("post?");
                    log("onPost isRefreshing? : "+mRefreshLayout.isRefreshing());

                    loading = false;
                    if (mRefreshLayout.isRefreshing()) {
                        mRefreshLayout.setRefreshing(false);
                    }

                }
            });
        }
    }

    /**
     * Pull-to-refresh path: asks the parent for this list type with the arguments true and false,
     * while checkWhenToPull passes false. It clears isLastJoint so that paging can resume on the
     * fresh list. With no parent, nothing is requested.
     */
    private void refreshContent() {

        if(mParentFrag != null) {

            mParentFrag.getJointsForType(listType, true, false);
            log(" Pull-To-Refresh listType: "+listType);

            isLastJoint = false;
        }
    }

    /**
     * Overridden so that listType and isLoad are parsed as soon as arguments are attached, before
     * the view is created; a null bundle leaves the field defaults.
     */
    public void setArguments(Bundle args){

        super.setArguments(args);
        if(args != null) {
            listType = args.getInt(LIST_TYPE, 0);
            this.isLoad = args.getBoolean(LIST_LOAD, true);
        }

    }

    public void setIsLoad(boolean load){

        this.isLoad = load;
    }

    /**
     * Stores listType under the key "list" in the saved state.
     */
    public void onSaveInstanceState(Bundle savedInstance){
        super.onSaveInstanceState(savedInstance);
        savedInstance.putInt("list",listType);

    }

    public void onActivityCreated(Bundle savedInstance){
        super.onActivityCreated(savedInstance);
        // The adapter re-checks its empty view here only on a fresh start with no saved state;
        // onViewCreated and onResume also do this check.
        if(savedInstance == null){
            if(adapter != null) {
                adapter.handleEmptyViewState();
            }

        }

    }

    public void onResume(){
        super.onResume();
        if(adapter != null) {
            adapter.handleEmptyViewState();
        }
        if(adapter != null && listType == DailyJointsFragment.PREFERRED_JOINT_TYPE){
            log("lets do a refresh?");
        }
        log("on Resume");
        // JointHelper records a deletion made from the detail screen. It is applied to the adapter
        // here and then cleared, so a later resume does not apply it again.
        if(adapter != null && JointHelper.getDeleteJointFromDetail()){

            adapter.removeJointById(JointHelper.getJointIdToDelete());
            JointHelper.clearJointIdToDelete();
            log("on delete by id");

        }
    }

    /**
     * Order matters: the parent listener and the adapter listener are set before checkWhenToPull
     * asks the parent for data, so the response has a receiver. A listType that is neither daily
     * nor preferred is registered with neither listener.
     */
    public void onViewCreated(View view, Bundle data){
        super.onViewCreated(view, data);

        if(listType == DailyJointsFragment.DAILY_JOINT_TYPE){
            mParentFrag.setmChildListener(this);
        } else if(listType == DailyJointsFragment.PREFERRED_JOINT_TYPE){

            mParentFrag.setPreferredListener(this);
        }

        adapter.setDailyJointAdapterListener(mDailyJointListener);
        adapter.handleEmptyViewState();
        // Starts an asynchronous request. mAWS stays null until it succeeds, and onDeleteJoint
        // hands that value to the delete dialog.
        getAWSCredentials();
        checkWhenToPull();
        setIsLoad(false);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on an OK result for UPDATE_JOINT_REQUEST, the code launchActivity uses to
        // start the detail screen.
        if (resultCode == Activity.RESULT_OK && requestCode == UPDATE_JOINT_REQUEST) {

           handleUpdateJoint(data);
        }

    }

    private void scrollToTopList(){

        // Skipped while loading is true, that is, while a page request or an item update is in
        // progress.
        if(mLinearLayout != null && mRecyclerView != null && !loading){
            mLinearLayout.scrollToPosition(0);
        }
    }

    private void handleUpdateJoint(Intent data){

        // The detail screen may return an edited joint under UPDATED_JOINT, and swapNewIn puts it
        // into the adapter. Without that extra nothing changes.
        if(data != null && data.hasExtra(UPDATED_JOINT)){

            JointModel joint = (JointModel)data.getSerializableExtra(UPDATED_JOINT);
            adapter.swapNewIn(joint);
        }
    }

    /**
     * Throttles full pulls with the last-open time stored by JointHelper. A stored 0 or a gap over
     * 900000 ms, which is 15 minutes, calls the parent with a third argument of true and records
     * the current time. Otherwise it passes false and keeps the stored time. Example: a time
     * 1200000 ms old exceeds 900000, so the first path runs.
     */
    private void checkWhenToPull(){
        long currentTime = System.currentTimeMillis();

        // The call takes no listType, so both list types read and write the same stored time.
        long timeStamp = JointHelper.getLastOpenDailyJoints(getActivity());

        if(timeStamp == 0){
            log("first time");
            mParentFrag.getJointsForType(listType, false, true);
            JointHelper.setLastOpenDailyJoints(getActivity(),currentTime);
        } else if(currentTime- timeStamp > 900000){
            log("pass the threshold");
            mParentFrag.getJointsForType(listType, false, true);
            JointHelper.setLastOpenDailyJoints(getActivity(),currentTime);
        } else {
            log("in the the threshold");
            mParentFrag.getJointsForType(listType, false, false);
        }

    }

    public void deleteJoint(JointModel joint){



    }

    // Listener
    DailyJointListener mDailyJointListener = new DailyJointListener() {
        // item listener
        @Override
        public void onNewHit() {

        }

        @Override
        public void onItemClick(JointModel item, int position) {

        }

        // A header tap opens the detail screen with fromHit false; onCommentPressed opens the same
        // screen with fromHit true.
        @Override
        public void onHeaderClick(JointModel item, int position) {
            log("onHeader Position Passed: "+position);
            launchActivity(item, false);
        }

        @Override
        public void onProfileClick(User user, int position) {
            log("Profile Position Passed: "+position);
            log("User fName : "+user.getFirst_name());
            // load profile activity fragment
            ProfileActivity activity = (ProfileActivity)mParentFrag.getActivity();
            if(activity != null) {

               activity.loadUserProfile(user, user.equals(UserHelper.getCurrentUser()));
            }
        }

        @Override
        public void onMediaClick(JointModel item, View view) {

            log("Joint Type : "+item.getType());

            launchMediaActivity(item, view);
        }

        @Override
        public void onLikePressed(final JointModel joint, int position, View view) {
            if(joint== null){
                return;
            } else {

                // Sends the like to the server. The response is only logged, and this listener
                // changes neither the joint nor the adapter.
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
            }

            log("Like Pressed: "+position);
            log("Joint Type : "+ joint.getType());
            log("Is Joint Liked: "+joint.getLiked());

        }

        @Override
        public void onCommentPressed(JointModel item, int position) {
            log("Like Pressed: "+position);
            log("Joint Type : "+ item.getType());
            log("Taking-a-Hit Pressed ");
            launchActivity(item, true);
        }

        // Not using
        @Override
        public void onLikesCounterPressed(JointModel jointModel) {

        }

        @Override
        public void onReportComment(HitsModel item, int pos) {

        }

        @Override
        public void onSubscribePressed(final JointModel joint, int position){

            // Adding a preferred supplier first asks for confirmation, then calls
            // updateJointsFromUser with true on success. Removing happens without a dialog and
            // passes false on success. API failures leave the adapter unchanged.
            if(!joint.getPreferred()){

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                        .setTitle("Preferred Joints")
                        .setMessage("Add "+joint.getUser().getFirst_name()+" as a Preferred Joint Supplier?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // set preferred...

                                ApiClient.getClient().subscribeToSupplier(joint.getUser_id(), new Callback<JsonElement>() {
                                    @Override
                                    public void success(JsonElement jsonElement, Response response) {
                                        adapter.updateJointsFromUser(joint.getUser(), true);

                                    }

                                    @Override
                                    public void failure(RetrofitError error) {

                                    }
                                });

                            }
                        })
                        .setNegativeButton("No", null);

                alert.show();


            } else {

                // unsubscribe
                ApiClient.getClient().unSubscribeFromSupplier(joint.getUser_id(), new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {

                        adapter.updateJointsFromUser(joint.getUser(), false);

                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });

            }

        }


        @Override
        public void onDeleteJoint(final JointModel joint, int position) {

            if(joint != null){
                // The dialog receives the adapter and mAWS, which getAWSCredentials fills in
                // asynchronously.
                DialogUtils.createDeleteJointDialog(getActivity(),joint, adapter, mAWS).show();
            }
        }

        @Override
        public void onReportJoint(JointModel joint, int position) {

            // Like onProfileClick, this depends on the parent's activity being a ProfileActivity,
            // which handles the report.
            ProfileActivity activity = (ProfileActivity) mParentFrag.getActivity();
            if (activity != null) {

                activity.reportJoint(joint.getUser(), joint);
            }
        }

        @Override
        public void onNewJointsPulled() {


            // showLoadNew(false) toggles the card: a hidden card appears, and a shown card is
            // hidden without scrolling the list.
            showLoadNew(false);

        }

    };

    /**
     * Started from the host activity with UPDATE_JOINT_REQUEST; the joint goes under
     * JointDetailActivity.JOINT, and fromHit goes under JOINT_HIT.
     */
    public void launchActivity(JointModel joint, boolean fromHit){

        Intent intent = new Intent(getActivity(), JointDetailActivity.class);
        intent.putExtra(JointDetailActivity.JOINT, joint);
        intent.putExtra(JointDetailActivity.JOINT_HIT, fromHit);
        getActivity().startActivityForResult(intent, UPDATE_JOINT_REQUEST);
    }

    public void launchMediaActivity(JointModel joint, View view){

        Intent intent = new Intent(getActivity(), JointMediaActivity.class);
        // The media screen receives the joint under the plain key "joint".
        intent.putExtra("joint",joint);


       getActivity().startActivity(intent);
    }

    /**
     * One-way hide: it does nothing unless the card is visible. It also needs the fragment's view,
     * since loadNewJointsBtn is set only in onCreateView.
     */
    public void hideLoadNew(){
        if(getView() != null){
            Animation anim = null;
            if( loadNewJointsBtn.getVisibility() == View.VISIBLE){

                anim = AnimationUtils.loadAnimation(getActivity(),R.anim.hide_anim);
                loadNewJointsBtn.setVisibility(View.GONE);

            }

            if(anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {


                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                loadNewJointsBtn.startAnimation(anim);
            }
        }
    }

    /**
     * Toggles the card, setting its visibility at once and playing the show or hide animation over
     * it. Only a hide with onTouch true scrolls the list to the top.
     */
    public void showLoadNew(boolean onTouch){

        if(getView() != null){


                Animation anim = null;
                if( loadNewJointsBtn.getVisibility() == View.GONE){


                    anim = AnimationUtils.loadAnimation(getActivity(),R.anim.show_anim);
                    loadNewJointsBtn.setVisibility(View.VISIBLE);
                } else {

                    anim = AnimationUtils.loadAnimation(getActivity(),R.anim.hide_anim);
                    loadNewJointsBtn.setVisibility(View.GONE);
                    if(onTouch){
                        log("on touch??");
                        scrollToTopList();
                    }
                }

            if(anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {



                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                loadNewJointsBtn.startAnimation(anim);
            }
        }
    }

    /**
     * Receives the parent's daily results. A fragment of another listType only stops its own
     * spinner, so a refresh it started does not keep spinning.
     */
    @Override
    public void passDailyJoints(List<JointModel> joints, boolean nextPage) {
        log("passDailyJoints listType: "+listType);
        if(listType == DailyJointsFragment.DAILY_JOINT_TYPE) {

            setJointsToAdapter( joints, nextPage);
            log("pass dailyjoints" + joints.toString());
        } else if (mRefreshLayout.isRefreshing()){
            mRefreshLayout.setRefreshing(false);

        }
    }

    /**
     * Same routing as passDailyJoints, but for the preferred list.
     */
    @Override
    public void passPreferredJoints(List<JointModel> joints, boolean nextPage) {
        log("passPreferredJoints listType: "+listType);
        if(listType == DailyJointsFragment.PREFERRED_JOINT_TYPE) {

            setJointsToAdapter( joints, nextPage);
            log("pass preferred" + joints.toString());

        }   else if (mRefreshLayout.isRefreshing()){
            mRefreshLayout.setRefreshing(false);
        }







    }

    @Override
    public void scrollToTop() {

        scrollToTopList();
    }

    private void getAWSCredentials(){

        // On failure mAWS keeps its previous value, which is null before the first success.
        ApiClient.getClient().getAWS(new Callback<AWS>() {
            @Override
            public void success(AWS aws, Response response) {
                mAWS = aws;
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }



}
