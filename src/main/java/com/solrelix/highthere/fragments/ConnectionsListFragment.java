/*
 * Shows a paged list of connections inside a ConnectionActivity: incoming requests when the type
 * is 0, approved chats otherwise. A load starts from setArguments, a refresh or a scroll.
 * loadContent picks the page, updateConnectionsList calls the API, and ConnectionsCallBack
 * replaces or extends mConnections before setAdapters and setListItems push it into the shared
 * adapter. Scrolling to the end fetches the next page, guarded by mLoading, while local
 * broadcasts, pull-to-refresh and flags in HighTherePrefs trigger reloads from page 1. A
 * multi-choice action mode lets the user delete or report selected rows, and each deletion drops
 * its row from mConnections once its API call succeeds.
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
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.ConnectionActivity;
import com.solrelix.highthere.adapters.ConnectionsListAdapter;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.listeners.FilterSearchListener;
import com.solrelix.highthere.listeners.HighThereListener;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.GCMPrefs;
import com.solrelix.highthere.utils.HighTherePrefs;
import com.solrelix.highthere.utils.UserHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The fragment is its own click, refresh, scroll and search listener, so every callback below
 * works on the same mConnections, mAdapter and paging fields.
 */
public class ConnectionsListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, FilterSearchListener  {
    public static final String TAG = "ConnectionsListFragment";
    private static final int ITEM_REPORT = 0;
    private static final int ITEM_DELETE = 1;
    /**
     * Page size for each normal load; refreshList multiplies it by the number of pages loaded so
     * far.
     */
    public static final int CONNECTION_COUNT = 30;

    /**
     * Static, so the last requested list type is shared by every instance of this fragment; the
     * default 3 is not 0, so it selects the approved-connections call.
     */
    private static int TYPE = 3;

    /**
     * Backing list for the adapter; ConnectionsCallBack replaces it on page 1 and appends to it on
     * later pages.
     */
    private List<Connection> mConnections = new ArrayList<>();

    private HighThereListener mHighThereCallback;
    private SwipeRefreshLayout mRefreshLayout;
    private SwipeMenuListView mListView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mHighThereCallback = (HighThereListener) activity;
            mActivity = (ConnectionActivity) activity;
            mActivity.setmSearchListener(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CreateProfileListener");
        }

    }

    ConnectionActivity mActivity;

    @Override
    public void onDetach() {
        // After this point, any handler that uses mHighThereCallback sees null.
        super.onDetach();
        mHighThereCallback = null;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        TYPE = args.getInt("type", 3);
        loadContent(false, TYPE);
    }

    private ConnectionsListAdapter mAdapter;

    /**
     * Pushes freshly loaded items into the adapter and re-wires the list listeners, ending both
     * the load-more guard and the pull-to-refresh spinner. If the view is not created or items is
     * null, the list is left alone, but the message-read flag below is still cleared.
     */
    public void setListItems(List<Connection> items) {
        if (mListView != null && items != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            // Releasing mLoading here is what lets loadMoreIfScrolledToEnd fetch another page.
            mLoading = false;
            mAdapter.swapItems(items);
            Log.d(TAG, "Show? count: " + mAdapter.getCount() + " for type : " + mAdapter.getType());
            // The bar is shown now and hidden by a runnable queued on the list, so it disappears
            // only after the list runs its pending work from the swap.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "post?");
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            });
            mListView.setOnItemClickListener(this);
            mListView.setOnScrollListener(this);
            mListView.setTextFilterEnabled(true);
            mRefreshLayout.setRefreshing(false);
            // Pull-to-refresh is switched off while a row's swipe menu is dragged and back on when
            // the swipe ends, so a horizontal swipe is not taken as a refresh.
            mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

                @Override
                public void onSwipeStart(int position) {
                    // swipe start
                    getView().findViewById(R.id.swipe_refresh_layout).setEnabled(false);
                }

                @Override
                public void onSwipeEnd(int position) {
                    // swipe end
                    getView().findViewById(R.id.swipe_refresh_layout).setEnabled(true);
                }
            });
        }

        // Consumed here, so onResume reloads for a read message only until the next successful
        // load.
        if (HighTherePrefs.getMessageRead()) {
            HighTherePrefs.setMessageRead(false);
        }
    }

    /**
     * Builds a new list of the rows whose selected flag is set, in mConnections order; the list is
     * empty when none are selected.
     */
    public List<Connection> getSelected() {
        List<Connection> mSelected = new ArrayList<>();

        for (Connection connection : mConnections) {
            if (connection.isSelected()) {
                mSelected.add(connection);
            }
        }

        return mSelected;
    }

    /**
     * Nothing is sent until the user confirms; the negative button only closes the dialog.
     */
    private void deleteItems(final List<Connection> selected) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < selected.size(); i++) {
                    Connection connection = selected.get(i);
                    final User user = UserHelper.getCurrentUser();
                    boolean sentRequest = false;
                    if (connection.getSenderId() == user.getId())
                        sentRequest = true;

                    // An incoming request the current user did not send is declined through
                    // meetPass with the sender's id. Chats, and requests the user sent, are
                    // removed by connection id instead.
                    if (!connection.isChat() && !sentRequest) {
                        ApiClient.getClient().meetPass("" + connection.getSenderId(), new DeleteConnectionCallback(connection));
                    } else {
                        ApiClient.getClient().deleteConnections(connection.getId(), new DeleteConnectionCallback(connection));
                    }
                }
            }
        });

        int titleId = R.string.delete_connection;
        int msgId = R.string.delete_connection_confirmation;

        builder.setTitle(titleId);
        builder.setMessage(getString(msgId));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);
        builder.show();

    }

    /**
     * Report targets the recipient of the first selected connection, not its sender.
     */
    private User getUserToReport(List<Connection> selected) {
        User user = new User();
        if (selected != null)
            return selected.get(0).getRecipient(); // remember, we can report only one connection at time

        return user;

    }

    ProgressBar mProgressBar;
    BroadcastReceiver mRefreshBroadcast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the list layout and wires pull-to-refresh, the multi-choice action mode, the
        // two empty-state buttons and the progress bar; the adapter is attached later, by
        // setAdapters after the first load.
        View rootView = inflater.inflate(R.layout.connections_list, null);
        ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout)).setOnRefreshListener(this);
        mListView = (SwipeMenuListView) rootView.findViewById(R.id.connections_list);
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

        // A long press starts a contextual action mode in which several rows can be checked at
        // once.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                // Example: checking a third row sets the title to "3" followed by the selected
                // string, and the code below hides Report.
                final int checkedCount = mListView.getCheckedItemCount();
                mode.setTitle(checkedCount + " " + getResources().getString(R.string.selected));
                // The adapter keeps its own selection state next to the list's checked state;
                // notifyDataSetChanged redraws the rows so they show it.
                mAdapter.toggleSelection(position, checked);
                mAdapter.notifyDataSetChanged();

                // Report stays visible only while one row is checked, because getUserToReport looks
                // only at the first selected connection.
                if (checkedCount > 1)
                    mode.getMenu().findItem(R.id.action_report).setVisible(false);
                else
                    mode.getMenu().findItem(R.id.action_report).setVisible(true);

            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean result = true;
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        deleteItems(getSelected());
                        // Finishing the mode triggers onDestroyActionMode, which clears the
                        // adapter's selection.
                        mode.finish();
                        break;

                    case R.id.action_report:
                        mHighThereCallback.onReport(getUserToReport(getSelected()), false);
                        mode.finish();
                        break;

                    default:
                        result = false;
                }

                return result;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_connection_contextual, menu);
                // manageToolBar is called both here and on destroy, so the activity can adjust its
                // toolbar while the contextual bar is shown.
                mHighThereCallback.manageToolBar();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mHighThereCallback.manageToolBar();
                mAdapter.removeSelection();

            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returns false because the menu is not changed after creation; Report's
                // visibility is set in onItemCheckedStateChanged instead.
                return false;
            }

        });

        rootView.findViewById(R.id.bt_meet_people).setOnClickListener(this);
        rootView.findViewById(R.id.bt_invite_friends).setOnClickListener(this);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_1);
        // The bar is indeterminate, so the progress of 0 and maximum of 100 set next are not shown
        // while it spins.
        mProgressBar.setIndeterminate(true);
        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created once here and registered only between onResume and onPause. A refresh broadcast
        // reloads the list only when its action matches the type the adapter currently shows.
        mRefreshBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, intent.getAction());
                if (intent.getAction().equals(GCMPrefs.REFRESH_BUDDIES) && mAdapter.getType() == ConnectionsListAdapter.TYPE_CHAT) {
                    refreshList(mAdapter.getType());
                }

                if (intent.getAction().equals(GCMPrefs.REFRESH_REQUEST) && mAdapter.getType() == ConnectionsListAdapter.TYPE_REQUEST) {
                    refreshList(mAdapter.getType());
                }

            }
        };
    }

    /**
     * Reloads every page loaded so far in one request from page 1, so the list is replaced, not
     * appended to, and keeps its depth.
     */
    public void refreshList(int type) {
        // Example: after three pages mCurrentPage is 3, so this asks for page 1 with 90 items;
        // when mCurrentPage is 0, the max keeps the count at 30.
        updateConnectionsList(1, CONNECTION_COUNT * Math.max(1, mCurrentPage), type);
    }

    /**
     * Reloads page 1 of the type the adapter currently shows; pull-to-refresh reaches the server
     * through this method.
     */
    public void dataChanged() {
        loadContent(false, mAdapter.getType());
    }

    public void showChat(Connection connection) {
        // Relies on the host being a ConnectionActivity, which onAttach already requires.
        ConnectionActivity activity = (ConnectionActivity) getActivity();
        activity.openChat(connection);
    }

    public void loadUserProfile(User user) {
        ConnectionActivity activity = (ConnectionActivity) getActivity();
        activity.loadUserProfile(user);
    }

    /**
     * Returns false in every case, so onItemClick opens either a chat or a profile.
     */
    public boolean isEditing() {
        return false;
    }

    public void updateConnectionList(Connection connection, View v) {
        // Delegates to the parent ConnectionsFragment; any other parent would fail this cast.
        ConnectionsFragment fragment = (ConnectionsFragment) getParentFragment();
        fragment.updateConnectionList(connection, v);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
        final Connection connection = mAdapter.getItem(position);

        if (connection != null) {
            if (isEditing()) {
                updateConnectionList(connection, view);
            } else {
                // A chat row opens its conversation; any other row opens the recipient's profile.
                if (connection.isChat()) {
                    // show chat
                    FlurryAgent.logEvent("View Chat");
                    showChat(connection);
                } else {
                    // show user under connection
                    loadUserProfile(connection.getRecipient());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_invite_friends: {
                mHighThereCallback.onShare();
            }
            break;
            case R.id.bt_meet_people: {
                meetPeople();
            }
            break;
            default:
                break;
        }
    }

    private void meetPeople() {
        // Meet people returns to the previous screen through the activity's back handling.
        mActivity.onBackPressed();
    }

    /**
     * Holds the connection to drop once the server confirms the delete or the pass; failures go
     * only through BaseCallback's handling.
     */
    private class DeleteConnectionCallback extends BaseCallback {
        private Connection mConnection;

        public DeleteConnectionCallback(Connection connection) {
            mConnection = connection;
        }

        @Override
        public void success(JsonElement jsonElement, Response response) {
            // From the list the adapter shows (swapItems gives it mConnections on every load).
            mConnections.remove(mConnection);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Converts density-independent pixels to pixels for the current screen, truncated to an int.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    @Override
    public void onRefresh() {
        dataChanged();
    }


    @Override
    public void onResume() {
        // Before the first load mAdapter is null and nothing reloads here. A pending message-read
        // flag reloads page 1; otherwise the refresh-from-opening flag is consumed once and
        // triggers a reload.
        if (mAdapter != null) {
            if (HighTherePrefs.getMessageRead()) {
                loadContent(false, mAdapter.getType());
            } else if (HighTherePrefs.getRefreshFromOpening()) {
                HighTherePrefs.setRefreshFromOpening(false);
                loadContent(false, mAdapter.getType());
            }
        }
        // Registered on each resume and removed on each pause, so broadcasts update the list only
        // while the fragment is resumed.
        IntentFilter filter = new IntentFilter();
        filter.addAction(GCMPrefs.REFRESH_BUDDIES);
        filter.addAction(GCMPrefs.REFRESH_REQUEST);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshBroadcast, filter);
        super.onResume();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshBroadcast);
        super.onPause();
    }


    private int mUnreadCount;
    /**
     * The server's total from total_count; it keeps its last value when a response omits that
     * field.
     */
    public int mTotalCount;

    private int mCurrentFirstVisibleItem, mCurrentVisibleItemCount, mCurrentScrollState, mTotalItemCount;
    /**
     * True from the start of a load-more until setListItems runs, so repeated idle scrolls at the
     * end start only one request.
     */
    private boolean mLoading;
    /**
     * Set to 1 by a fresh load and increased by each load-more; refreshList uses it to refetch
     * every loaded row at once.
     */
    private int mCurrentPage;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only records the positions; whether to load is decided when the scroll state changes.
        mCurrentFirstVisibleItem = firstVisibleItem;
        mCurrentVisibleItemCount = visibleItemCount;
        mTotalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mCurrentScrollState = scrollState;
        loadMoreIfScrolledToEnd();
    }

    /**
     * Example: first visible row 20, 10 rows visible, 30 rows in the list and total_count 45 give
     * lastItem 30, so page 2 is requested once scrolling goes idle. When lastItem equals the
     * server's total, nothing more is fetched.
     */
    private void loadMoreIfScrolledToEnd() {
        int lastItem = mCurrentFirstVisibleItem + mCurrentVisibleItemCount;
        if (lastItem >= mTotalItemCount && lastItem != mTotalCount && this.mCurrentScrollState == SCROLL_STATE_IDLE) {
            // a scroll has completed at the end of the list: load the next page
            if (!mLoading) {
                mLoading = true;
                loadMoreData();
            }
        }
    }

    private void loadMoreData() {
        loadContent(true, mAdapter.getType());
    }

    /**
     * Attaches the empty-state layout to the list and sets its hint text; it does nothing until
     * the fragment's view exists.
     */
    public void updateLayout(boolean isChat) {
        if (getView() != null) {
            if (isChat) {
                mListView.setEmptyView(getView().findViewById(R.id.empty_list_layout));
                ((TextView) getView().findViewById(R.id.tv_empty_state_text)).setText(R.string.chat_hint);
            } else {
                mListView.setEmptyView(getView().findViewById(R.id.empty_list_layout));
                ((TextView) getView().findViewById(R.id.tv_empty_state_text)).setText(R.string.chat_hint);
            }

        }
    }

    @Override
    public void searchOnText(String filter, int type) {

        Map<String, ConnectionsListAdapter> map = mActivity.getAdapters();
        ConnectionsListAdapter myAdapter;

        switch (type) {
            case 0:
                myAdapter = map.get("" + type);
                break;
            case 1:
                myAdapter = map.get("" + type);
                break;
            default:
                myAdapter = new ConnectionsListAdapter(mActivity, R.layout.connection_item, mConnections, this);
                break;
        }
        if (myAdapter != null) {
            myAdapter.getFilter().filter(filter);
        }

    }

    /**
     * Example: two load-mores after a fresh load move mCurrentPage from 1 to 2 to 3, and each
     * fetches 30 items for its page.
     */
    public void loadContent(boolean isLoadMore, int type) {
        if (isLoadMore)
            mCurrentPage++;
        else
            mCurrentPage = 1;
        updateConnectionsList(mCurrentPage, CONNECTION_COUNT, type);
    }

    public void updateConnectionsList(int page, int count, int connectionCode) {
        if (mConnections == null)
            mConnections = new ArrayList<Connection>();
        // Sets the static TYPE as a side effect, so it follows the latest request.
        TYPE = connectionCode;
        // Type 0 is the requests page; the other list page shows the chats.
        if (connectionCode == 0) {
            ApiClient.getClient().requests(page, count, 0, new ConnectionsCallBack());
        } else {
            ApiClient.getClient().connections(page, count, "approved", 0, new ConnectionsCallBack());
        }
    }

    /**
     * Expects an object with a connections array, a page number and an unread counter. A wrongly
     * typed field raises IllegalStateException, which is caught and logged, and the adapter update
     * is skipped.
     */
    private class ConnectionsCallBack extends BaseCallback {
        @Override
        public void success(JsonElement json, Response response) {
            final Gson gson = new Gson();
            try {
                JsonArray jArray = json.getAsJsonObject().get("connections").getAsJsonArray();

                final List<Connection> connections = gson.fromJson(jArray, new TypeToken<List<Connection>>() {
                }.getType());
                // if page is greater than 1, add new connections to mConnections list
                if (json.getAsJsonObject().get("page").getAsInt() <= 1) {
                    // Page 1 replaces the list object itself, so deletions and getSelected work on
                    // the latest results; later pages append to it.
                    mConnections = connections;
                } else {
                    if (mConnections != null && connections != null)
                        mConnections.addAll(connections);
                }

                // Request and chat responses name the unread counter differently; unread_count is
                // used when it is present.
                if (json.getAsJsonObject().has("unread_count"))
                    mUnreadCount = json.getAsJsonObject().get("unread_count").getAsInt();
                else
                    mUnreadCount = json.getAsJsonObject().get("unread_hitheres").getAsInt();


                if (json.getAsJsonObject().has("total_count"))
                    mTotalCount = json.getAsJsonObject().get("total_count").getAsInt();

                // setAdapters must run first so that mAdapter exists before setListItems swaps the
                // items in.
                setAdapters(mConnections);
                setListItems(mConnections);
            } catch (IllegalStateException e) {
                Log.e("CONNECTIONS", "Error loading connections list");
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // Only BaseCallback's failure handling runs; the list and paging fields are not
            // changed.
            super.failure(error);
        }
    }

    /**
     * Creates the adapter on the first load and attaches it to the list. For a non-empty result,
     * it stores the adapter in the activity under the chat or request key, chosen by the first
     * connection's isChat, and reads it back from that map, so the fragment and the activity's
     * search share one instance. An empty result only creates the adapter and empty view if no
     * adapter exists yet.
     */
    private void setAdapters(List<Connection> connections) {
        boolean isChat = false;
        if (connections.isEmpty()) {
            if (mAdapter == null) {
                mAdapter = new ConnectionsListAdapter(mActivity, R.layout.connection_item, connections, this);
            mListView.setAdapter(mAdapter);
            updateLayout(isChat);
            }
        } else {
            isChat = connections.get(0).isChat();
            if (mAdapter == null) {
                mAdapter = new ConnectionsListAdapter(mActivity, R.layout.connection_item, connections, this);
                mListView.setAdapter(mAdapter);
            }

            if (mAdapter != null) {
                updateLayout(isChat);
                mAdapter.notifyDataSetChanged();
                if (isChat) {
                    mActivity.addAdapters(mAdapter, ConnectionsListAdapter.TYPE_CHAT);
                    mAdapter = mActivity.getAdapters().get("" + ConnectionsListAdapter.TYPE_CHAT);
                } else{
                    mActivity.addAdapters(mAdapter, ConnectionsListAdapter.TYPE_REQUEST);
                    mAdapter = mActivity.getAdapters().get("" + ConnectionsListAdapter.TYPE_REQUEST);
                }
            }
        }

    }
}
