/*
 * Shows the user's connections in a swipeable list and hands navigation, loading and edit-mode
 * decisions to the parent ConnectionsFragment and to the host activity's HighThereListener. The
 * parent pushes rows in through setListItems, which refills mConnections, the list the adapter
 * built in onActivityCreated wraps; onCreateView must have run first so the views exist.
 * Pull-to-refresh and NEW_MESSAGE local broadcasts, received only between onResume and onPause,
 * call loadContent(false), while scrolling to the end while idle calls loadContent(true), guarded
 * by mLoading. Each swipe menu offers report and delete, and delete asks for confirmation, calls
 * the API and removes the row once the server succeeds.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.flurry.android.FlurryAgent;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.adapters.ConnectionsListAdapter;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.listeners.HighThereListener;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.GCMPrefs;
import com.solrelix.highthere.utils.UserHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class ConnectionsPageFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener,
        SwipeMenuListView.OnMenuItemClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    public static final String TAG = "ConnectionsPageFragment";

    private SwipeMenuListView mListView;
    private HighThereListener mHighThereCallback;
    private int mCurrentScrollState;
    private int mCurrentFirstVisibleItem;
    private int mCurrentVisibleItemCount;

    private int mTotalItemCount;

    private boolean mLoading;


    ConnectionsListAdapter mAdapter;
    private List<Connection> mConnections = new ArrayList<>();

    ProgressBar mProgressBar;

    /**
     * Indices of the swipe menu buttons, matching the order in which onActivityCreated adds them:
     * report first, then delete.
     */
    private static final int ITEM_REPORT = 0;
    private static final int ITEM_DELETE = 1;

    BroadcastReceiver mRefreshBroadcast;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement HighThereListener, or attaching fails; onClick and
            // onMenuItemClick call it without a null check.
            mHighThereCallback = (HighThereListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CreateProfileListener");
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the detached activity.
        mHighThereCallback = null;
    }
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    /**
     * Does nothing until onCreateView has set mListView, or when items is null. mConnections is
     * cleared and refilled rather than reassigned, so the reference handed to the adapter in
     * onActivityCreated stays the same.
     */
    public void setListItems(List<Connection> items){

        if(mListView != null && items != null) {
            mProgressBar.setVisibility(View.VISIBLE);

            // Clearing the flag lets isScrollCompleted ask for another load once this batch is
            // shown.
            mLoading = false;

            mConnections.clear();
            mConnections.addAll(items);
            mAdapter.sort();

            Log.d(TAG, "Show?");
            mAdapter.notifyDataSetChanged();

            // Hiding the spinner is posted to the list's message queue, so it runs after this
            // method returns instead of at once.
            mListView.post(new Runnable(){
                public void run() {
                    Log.d(TAG, "post?");
                    mProgressBar.setVisibility(View.INVISIBLE);

                }
            });

            // The scroll listener is attached only here, so isScrollCompleted never runs before
            // the first batch of items has arrived.
            mListView.setOnScrollListener(this);

            mListView.setTextFilterEnabled(true);

            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh_layout);
            // Ends the spinner of a pull-to-refresh, since onRefresh leads back here with the
            // reloaded items.
            swipeRefreshLayout.setRefreshing(false);

            // While a row is swiped sideways, pull-to-refresh is disabled so the two gestures
            // don't compete, and it is re-enabled when the swipe ends.
            mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
                @Override
                public void onSwipeStart(int position) {
                    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh_layout);
                    swipeRefreshLayout.setEnabled(false);
                }

                @Override
                public void onSwipeEnd(int position) {
                    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh_layout);
                    swipeRefreshLayout.setEnabled(true);
                }
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.connections_list, null);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);


        mListView = (SwipeMenuListView) rootView.findViewById(R.id.connections_list);
        mListView.setOnItemClickListener(this);

        rootView.findViewById(R.id.bt_meet_people).setOnClickListener(this);
        rootView.findViewById(R.id.bt_invite_friends).setOnClickListener(this);

        mProgressBar = (ProgressBar)rootView.findViewById(R.id.progress_1);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new ConnectionsListAdapter(getActivity(),
                R.layout.connection_item, mConnections, this);
        mListView.setAdapter(mAdapter);

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {


                // Only chat rows and sent-request rows get swipe buttons; rows of any other view
                // type get an empty menu and so cannot be swiped open.
                if(menu.getViewType() == ConnectionsListAdapter.TYPE_CHAT || menu.getViewType() == ConnectionsListAdapter.TYPE_SENT_REQUEST) {
                    // create "report" item
                    SwipeMenuItem reportItem = new SwipeMenuItem(
                            getActivity());
                    reportItem.setIcon(R.drawable.icon_flag);
                    reportItem.setBackground(R.color.light_blue_bg);
                    // Width is given in dp and converted per screen, e.g. 90dp becomes 180px on a
                    // density of 2.0.
                    reportItem.setWidth(dp2px(90));

                    // create "delete" item
                    SwipeMenuItem deleteItem = new SwipeMenuItem(
                            getActivity());
                    deleteItem.setIcon(R.drawable.icon_trash);
                    // set item width
                    deleteItem.setWidth(dp2px(90));
                    // set item background
                    deleteItem.setBackground(R.color.light_blue_bg);


                    // add to menu
                    menu.addMenuItem(reportItem);
                    menu.addMenuItem(deleteItem);
                }
            }
        };

        mListView.setMenuCreator(creator);

        mListView.setOnMenuItemClickListener(this);

        // Created here but registered in onResume and unregistered in onPause, so new-message
        // broadcasts reload the list only while the fragment is resumed.
        mRefreshBroadcast = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, intent.getAction());
                if (intent.getAction().equals(GCMPrefs.NEW_MESSAGE)) {
                    dataChanged();
                }
            }
        };

    }


    /**
     * This and the helpers below cast the parent, so this fragment must be nested inside a
     * ConnectionsFragment.
     */
    public void dataChanged(){
        ((ConnectionsFragment)getParentFragment()).loadContent(false);
    }

    public void showChat(Fragment f){
        ((ConnectionsFragment)getParentFragment()).loadChat(f);
    }

    public void loadUserProfile(User user){
        ((ConnectionsFragment)getParentFragment()).loadProfile(user);
    }

    public boolean isEditing(){
       return ((ConnectionsFragment)getParentFragment()).isEditing();
    }

    public void updateConnectionList(Connection connection, View v){
        ((ConnectionsFragment)getParentFragment()).updateConnectionList(connection, v);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Edit mode takes precedence over everything else, so a tap then only updates the
        // selection; otherwise a chat row opens a ChatFragment, logged to Flurry, and any other
        // row opens the recipient's profile.
        Connection connection = mAdapter.getItem(position);
        if (connection != null) {
            if(isEditing()){
                updateConnectionList(connection, view);

            }else if(connection.isChat()) {
                FlurryAgent.logEvent("View Chat");
                ChatFragment chatFragment = new ChatFragment();
                chatFragment.setConnection(connection);
                showChat(chatFragment);
            } else {
                loadUserProfile(connection.getRecipient());
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Meet-people goes through the parent fragment and invite-friends goes through the host
        // activity's onShare.
        switch (view.getId()) {
            case R.id.bt_meet_people:
                meetPeople();
                break;
            case R.id.bt_invite_friends:
                mHighThereCallback.onShare();
                break;
        }
    }

    private void meetPeople() {
        ((ConnectionsFragment)getParentFragment()).meetPeople();
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

        switch (index) {
            case ITEM_REPORT:
                // The swipe position maps straight to the adapter row; the report goes to the host
                // with false as its second argument.
                User user = mAdapter.getItem(position).getRecipient();
                mHighThereCallback.onReport(user, false);
                break;
            case ITEM_DELETE:
                deleteItem(position);
                break;
        }

        return false;
    }

    private void deleteItem(final int position) {
        // The connection is looked up now and captured, so the confirmed delete targets this row
        // even if the list is refilled while the dialog is open.
        final Connection connection = mAdapter.getItem(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                deleteConnection(connection);
            }
        });

        int title;
        int msg;

        // Pending connections get the delete-connection wording and all others the delete-chat
        // wording, both with the recipient's first name filled in.
        if(connection.isPending()){
            title = R.string.delete_connection;
            msg = R.string.delete_connection_confirmation;
        }else{
            title = R.string.delete_chat;
            msg = R.string.delete_chat_confirmation;
        }

        builder.setTitle(title);
        builder.setMessage(getString(msg, connection.getRecipient().getFirst_name()));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);
        builder.show();

    }

    private void deleteConnection(final Connection connection) {
        User user = UserHelper.getCurrentUser();
        // Tells whether the current user sent this connection, which decides the endpoint below.
        boolean isCurrentUser = connection.getSenderId() == user.getId();

        // Chats and connections the current user sent are deleted by connection id; received
        // requests that are not chats are passed on through meetPass with the sender's id as text,
        // e.g. sender 42 becomes "42". Both paths remove the row the same way.
        if(connection.isChat() || isCurrentUser){
            Log.d(TAG, "Delete Conn");
            ApiClient.getClient().deleteConnections(connection.getId(), new DeleteConnectionCallback(connection));
        }else{
            Log.d(TAG, "Delete Chat");
            ApiClient.getClient().meetPass(""+connection.getSenderId(), new DeleteConnectionCallback(connection));
        }

    }

    /**
     * Holds the connection to remove, because the list may have changed by the time the server
     * answers.
     */
    private class DeleteConnectionCallback extends BaseCallback {
        private Connection mConnection;

        public DeleteConnectionCallback(Connection c) {
            mConnection = c;

        }
        @Override
        public void success(JsonElement jsonElement, Response response) {
            // The row is removed only here, on success, so the list matches what the server
            // confirmed.
            mAdapter.remove(mConnection);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Converts dp to pixels for the current screen, and the cast truncates: 90dp at density 1.33
     * gives 119.7, which becomes 119.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());

    }

    @Override
    public void onRefresh() {
        dataChanged();
    }

    /**
     * Registering here and unregistering in onPause keeps each registration paired with its
     * removal.
     */
    public void onResume() {
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(mRefreshBroadcast, new IntentFilter(GCMPrefs.NEW_MESSAGE));

        super.onResume();
    }

    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshBroadcast);
        super.onPause();
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only records the positions; the decision to load more is made in isScrollCompleted when
        // the scroll state changes.
        mCurrentFirstVisibleItem = firstVisibleItem;
        mCurrentVisibleItemCount = visibleItemCount;
        mTotalItemCount = totalItemCount;


    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        this.mCurrentScrollState = scrollState;
        this.isScrollCompleted();
    }

    /**
     * Reads the overall count from the host, which must therefore be a ProfileActivity. It loads
     * more when the last visible row reaches the adapter's row count but not that overall count,
     * the list is idle and no load is running. E.g. first 15 and 5 visible give 20; with 20 rows
     * and an overall count of 35, it loads; with an overall count of 20, it does not.
     */
    private void isScrollCompleted() {
        ProfileActivity activity = (ProfileActivity)getActivity();
        int total = activity.mTotalCount;

        int lastVisible = mCurrentFirstVisibleItem + mCurrentVisibleItemCount;
        if (lastVisible == total) {
            Log.d("List", "Set?");

        }
        if (lastVisible >= mTotalItemCount && lastVisible != total) {
            if (mCurrentScrollState == SCROLL_STATE_IDLE && !mLoading) {
                // Set before the request so further idle events do not start duplicate loads;
                // setListItems clears it.
                mLoading = true;
                loadMoreData();
            }
        }
    }

    private void loadMoreData() {
        ((ConnectionsFragment)getParentFragment()).loadContent(true);
    }

    /**
     * Does nothing before the view exists. Both modes use the same empty view, and only its
     * message differs between chats and other connections.
     */
    public void updateLayout(boolean isChat) {
        if(getView() != null) {
            if (isChat) {
                mListView.setEmptyView(getView().findViewById(R.id.empty_list_layout));
                ((TextView) getView().findViewById(R.id.tv_empty_state_text)).setText(R.string.empty_state_msg_chat);
            } else {
                mListView.setEmptyView(getView().findViewById(R.id.empty_list_layout));
                ((TextView) getView().findViewById(R.id.tv_empty_state_text)).setText(R.string.empty_state_msg);
            }
        }
    }
}
