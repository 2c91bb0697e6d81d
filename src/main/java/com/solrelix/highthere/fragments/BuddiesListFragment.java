/*
 * Shows one type of the user's connections as a list that can be paged, with pull-to-refresh,
 * loading more at the end of the list, and a contextual action mode for deleting or reporting
 * selected rows. onCreateView builds the views and the scroll, refresh and touch listeners.
 * onViewCreated then hands the list to BuddiesRecyclerAdapter, which does the loading. A long
 * press starts the action mode and selects a row, and while the mode is open each tap toggles a
 * row. actionMode is set on long press and reset to null in onDestroyActionMode, and the selection
 * code checks it. Row callbacks from the adapter open profiles or chats, or remove a row and
 * broadcast a refresh to the other list.
 */
package com.solrelix.highthere.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.ChatActivity;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.adapters.BuddiesRecyclerAdapter;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.listeners.BuddiesAdapterListener;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.GCMPrefs;
import com.solrelix.highthere.utils.HighTherePrefs;
import com.solrelix.highthere.utils.UserHelper;

import java.util.List;

import retrofit.client.Response;

/**
 * The fragment is its own adapter listener, action-mode callback, item touch listener and click
 * handler, so all these callbacks share the fields below.
 */
public class BuddiesListFragment extends Fragment
        implements BuddiesAdapterListener, ActionMode.Callback, RecyclerView.OnItemTouchListener, View.OnClickListener {

    private static final String TAG = "BuddiesListFragment"; //NON-NLS
    /**
     * Gates log(), which writes only at debug level; the Log.i calls below bypass it.
     */
    private static boolean IS_LOG = true;

    private static void log(String msg) {
        if (IS_LOG) {
            Log.d(TAG, msg);
        }
    }

    // the fragment initialization parameters
    private static final String ARG_TYPE = "param1";
    /**
     * newInstance always stores an empty string under this key.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * The list type from the arguments, passed to every adapter load so that first loads,
     * refreshes and next pages all fetch the same list.
     */
    private int mType;
    private String mParam2;

    SwipeRefreshLayout mRefreshLayout;
    RecyclerView mRecyclerView;
    View mEmptyView;
    BuddiesRecyclerAdapter mAdapter;
    LinearLayoutManager mLinearLayout;

    // Multiple select
    ActionMode actionMode;
    GestureDetectorCompat gestureDetector;

    // Triggers loading of the next page when reaching the end of list
    int pastVisiblesItems, visibleItemCount, totalItemCount;
    /**
     * Set before loadNextPage runs, so one scroll-state change cannot start a second load.
     */
    private boolean loading = false;

    private OnFragmentInteractionListener mListener;

    // Required empty public constructor
    public BuddiesListFragment() {}

    /**
     * Use this factory method to create a new instance
     * of this fragment using the provided parameters.
     *
     * @param type Parameter 1.
     * @return A new instance of fragment BuddiesListFragment.
     */
    public static BuddiesListFragment newInstance(int type) {
        // The type goes into the arguments rather than a field so that it survives when the system
        // recreates the fragment.
        BuddiesListFragment fragment = new BuddiesListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_PARAM2, "");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor; mType then
        // stays 0.
        if (getArguments() != null) {
            mType = getArguments().getInt(ARG_TYPE);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_buddies_list, container, false);
        mEmptyView = view.findViewById(R.id.empty_list_layout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.joint_recycler_view);

        // load on-the-fly
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The end-of-list check runs only when a drag starts or scrolling stops, not on
                // every scrolled frame.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager mLayoutManager =
                            (LinearLayoutManager) recyclerView.getLayoutManager();

                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                    // With 10 rows visible, the first at position 20 and 30 items in all, 10 + 20
                    // >= 30 starts a load. A list shorter than the screen (first 0, 5 visible, 5
                    // total) also triggers at idle.
                    if ((!loading) && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        loading = true;
                        loadNextPage();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });


        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_refresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                log("Refreshing");
                refreshContent();
            }
        });

        // The scroll listener casts the layout manager to LinearLayoutManager, so it must stay
        // linear.
        mLinearLayout = new LinearLayoutManager(getActivity().getBaseContext());
        mLinearLayout.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(mLinearLayout);
        mRecyclerView.setHasFixedSize(true);
        // Every touch on the list reaches onInterceptTouchEvent, which feeds the gesture detector.
        mRecyclerView.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(getActivity(),new RecyclerViewGestureListener());
        // Clears the flag that onResume tests, so onResume reloads only after the flag is set
        // again.
        HighTherePrefs.setMessageRead(false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is built here because it needs mEmptyView and mRefreshLayout, which
        // onCreateView finds.
        mAdapter = new BuddiesRecyclerAdapter(getActivity(), mEmptyView);
        mAdapter.setmType(mType);
        mAdapter.setRefreshLayout(mRefreshLayout);
        mAdapter.setBuddiesAdapterListener(this);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // A reload keeps the selection with the listed connections; the title and the
                // report item follow it, and the action mode ends when none is left.
                if (actionMode != null) {
                    showSelection();
                }
            }
        });
        // The same call and arguments as refreshContent and onResume, so every full reload starts
        // over the same way.
        mAdapter.loadAdapter(mType, 1, 30);
        Log.i(TAG, "onViewCreated: here?");
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The contextual menu is inflated once per action mode; showSelection later toggles the
        // report item in it.
        mode.getMenuInflater().inflate(R.menu.menu_connection_contextual, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the system the menu is unchanged; the report item's visibility is handled in
        // showSelection instead.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_delete: {
                // The mode finishes right after the confirmation dialog opens, so the deletes run,
                // if confirmed, after the mode has closed.
                deleteItems(mAdapter.getItems());
                actionMode.finish();

                break;
            }

            case R.id.action_report: {
                // Reporting leaves the action mode open.
                reportUser(mAdapter.getItems());

                break;
            }

            default: {
                // Returning false lets the system offer the item to other handlers.
                result = false; // action not handled
                break;
            }
        }
        return result;
    }

    private void deleteItems(final List<Connection> selected) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Each connection gets its own request and callback, so rows disappear one at a
                // time as each request succeeds.
                for (int idx = 0; idx < selected.size(); idx++) {
                    Connection connection = selected.get(idx);
                    User currentUser = UserHelper.getCurrentUser();
                    boolean requestSent =
                            (connection.getSenderId() == currentUser.getId());
                    // Chats and sent requests are deleted by connection id, while other requests
                    // go to meetPass with the sender id as a string.
                    if (connection.isChat() || requestSent) {
                        ApiClient.getClient().deleteConnections(connection.getId(),
                                new DeleteConnectionCallback(connection));
                        log("Deleting : " + connection.getName());
                    } else {
                        // a request received from the other user is declined instead of deleted
                        ApiClient.getClient().meetPass(connection.getSenderId() + "",
                                new DeleteConnectionCallback(connection));
                        log("Saying bye to: " + connection.getName());
                    }

                }
            }
        });
        int titleId = R.string.delete_connection;
        int msgId = R.string.delete_connection_confirmation;
        builder.setTitle(titleId);
        builder.setMessage(getString(msgId));
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);
        builder.show();
    }

    private void reportUser(final List<Connection> selected) {
        // Only the first connection's recipient is reported; showSelection hides this item when
        // more than one row is selected.
        if (selected == null) {
            return;
        }
        User recipient = selected.get(0).getRecipient();
        ProfileActivity activity = (ProfileActivity) getActivity();
        if (activity instanceof ProfileActivity && activity != null) {
            activity.report(recipient);
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs for finish() and when the user closes the bar. Resetting the field lets the next
        // long press start a new mode.
        actionMode = null;
        mAdapter.clearSelections();
    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The detector sees every event, but returning false leaves scrolling and row clicks to
        // the RecyclerView, so onTouchEvent below gets no events.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onClick(View view) {
        // The view is null when a tap misses every row. Taps on anything but a row's root view are
        // ignored.
        if (view != null && view.getId() == R.id.connection_item) {
            int idx = mRecyclerView.getChildAdapterPosition(view);
            // Outside the action mode, taps do nothing here; chat and profile clicks reach the
            // fragment through the adapter listener.
            if (actionMode != null) {
                myToggleSelection(idx);
            }

        }

    }


    private void myToggleSelection(int idx) {
        // Updating the selection state
        // of the recycler view item
        mAdapter.toggleSelection(idx);
        showSelection();
    }

    /**
     * Needs actionMode to be non-null. For example, selecting two rows shows a count of 2 and
     * hides Report. Deselecting one shows 1 and brings Report back, and deselecting the last one
     * ends the mode.
     */
    private void showSelection() {
        // Getting the selected item count
        String title = getString(R.string.selected_count,
                mAdapter.getSelectedItemCount());

        // Showing the count on action mode title
        actionMode.setTitle(title);

        // When the last selection is removed, the action mode ends. finish() then runs
        // onDestroyActionMode, which clears the selections.
        if(mAdapter.getSelectedItemCount() == 0){
            actionMode.finish();

        } else if(mAdapter.getSelectedItemCount() > 1) {
            actionMode.getMenu().findItem(R.id.action_report).setVisible(false);
        }
        else{
            actionMode.getMenu().findItem(R.id.action_report).setVisible(true);
        }

    }


    /**
     * mAdapter is still null if a refresh fires before onViewCreated.
     */
    private void refreshContent() {
        if (mAdapter != null) {
            mAdapter.loadAdapter(mType, 1, 30);
        }
    }

    private void loadNextPage() {
        // Appends the next page of the same list type.
        mAdapter.loadContent(true, mType);
        loading = false;
    }


    /**
     * Keeps the connection that each request is about, so a success removes exactly that row from
     * the adapter.
     */
    private class DeleteConnectionCallback extends BaseCallback {
        private Connection mConnection;

        public DeleteConnectionCallback(Connection connection) {
            mConnection = connection;
        }

        @Override
        public void success(JsonElement jsonElement, Response response) {
            mAdapter.removeItem(mConnection);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Forwards the uri only when mListener has been set, and otherwise does nothing; onDetach
     * clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onResume() {
        super.onResume();

        if (mAdapter != null) {

            // The message-read flag is checked first. The refresh-from-opening flag is reset
            // before reloading, so it triggers a single reload.
            if (HighTherePrefs.getMessageRead()) {
                mAdapter.loadAdapter(mType, 1, 30);
                Log.i(TAG, "onResume: on resume??");
            }

            else if(HighTherePrefs.getRefreshFromOpening()){
                HighTherePrefs.setRefreshFromOpening(false);
                mAdapter.loadAdapter(mType, 1, 30);
            }

        }

        if (mAdapter != null) {
            // The receiver is registered on resume and removed in onPause, so broadcasts reach the
            // adapter only while the fragment is resumed.
            mAdapter.registerReceiver();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mAdapter != null) {
            mAdapter.unRegisterReceiver();
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }



    @Override
    public void onProfileClick(User user) {
        // The cast assumes the host activity is a ProfileActivity.
        ProfileActivity activity = (ProfileActivity)getActivity();
        if(activity != null){
            activity.loadUserProfile(user, true);
        }

    }

    @Override
    public void onChat(Connection connection) {
        Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
        // The connection travels as an intent extra, so ChatActivity gets its own copy.
        chatIntent.putExtra("connection", connection);
        getActivity().startActivity(chatIntent);

    }

    // remove the item and ask the buddies list to refresh
    @Override
    public void onHighThere(int position) {
        if(mAdapter != null){
            mAdapter.removeItem(position);
            Intent refreshBuddies = new Intent(GCMPrefs.REFRESH_BUDDIES);
            // LocalBroadcastManager delivers only within this app's process.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(refreshBuddies);
        }
    }

    // remove the item and ask the request list to refresh
    @Override
    public void onByeThere(int position) {
        if(mAdapter != null){
            mAdapter.removeItem(position);
            Intent refreshRequests = new Intent(GCMPrefs.REFRESH_REQUEST);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(refreshRequests);
        }

    }



    //
    // Gesture listener for the views
    //

    private class RecyclerViewGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // The view is null when the tap lands below the last row; onClick then ignores it.
            View view = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
            onClick(view);
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View view = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
            // A press on no row (below a short list) or on a row on its way out selects nothing.
            int idx = view == null ? RecyclerView.NO_POSITION : mRecyclerView.getChildAdapterPosition(view);
            // A long press while a mode is already open does nothing, so only the first long press
            // selects a row.
            if (actionMode == null && idx != RecyclerView.NO_POSITION) {

                // Passing this fragment as the callback means onCreateActionMode inflates the menu
                // before myToggleSelection and showSelection run.
                actionMode = getActivity().startActionMode(BuddiesListFragment.this);
                myToggleSelection(idx);

                super.onLongPress(e);
            }

        }
    }
}
