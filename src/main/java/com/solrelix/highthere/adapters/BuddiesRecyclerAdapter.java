/*
 * Backs a RecyclerView of connections: chat connections use the buddy row and all others use the
 * request row. loadAdapter fetches an AES key, then calls either the requests or the
 * approved-connections endpoint. ConnectionsCallBack decrypts the reply, replaces the list on page
 * 1 or lower (keeping the selection) or appends on later pages, stores the counts and refreshes
 * the views. Selection is recorded twice, as a position map in selectedItems and as each
 * Connection's selected flag, and toggleSelection and clearSelections update both. A local
 * broadcast receiver reloads page 1 of the matching list; callers pair registerReceiver with
 * unRegisterReceiver.
 */
package com.solrelix.highthere.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.R;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.fragments.BuddiesFragment;
import com.solrelix.highthere.listeners.BuddiesAdapterListener;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.utils.AESCallBack;
import com.solrelix.highthere.utils.GCMPrefs;
import com.solrelix.highthere.utils.HighThereAES;
import com.solrelix.highthere.views.BuddyViewHolder;
import com.solrelix.highthere.views.RequestViewHolder;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class BuddiesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "BuddiesRecyclerAdapter";
    /**
     * Starts empty and is replaced wholesale when a first page arrives, so a list reference taken
     * earlier goes stale.
     */
    List<Connection> mConnections = new ArrayList<>();
    public BroadcastReceiver mRefreshBroadcast;
    public View emptyView;
    BuddiesAdapterListener mBuddiesAdapterListener;

    private int mUnreadCount = 0;
    private int mTotalCount = 0;
    /**
     * Last page requested; loadAdapter sets it and loadContent advances it from there.
     */
    private int pageNum = 0;
    /**
     * Set through setmType; the receiver uses it to decide which refresh broadcast this adapter
     * answers.
     */
    private int mType = 0;
    /**
     * Must be set before any successful reply, because the callback reads its refreshing state.
     */
    SwipeRefreshLayout refreshLayout;

    // positions of the currently selected items
    private SparseBooleanArray selectedItems;

    private Context mContext;


    /**
     * This constructor creates neither selectedItems nor the refresh receiver, so selection and
     * broadcast reloads need the two-argument constructor.
     */
    public BuddiesRecyclerAdapter(Context _ctx) {
        this.mContext = _ctx;
    }

    public BuddiesRecyclerAdapter(Context _ctx, View _emptyView) {
        this.mContext = _ctx;
        this.emptyView = _emptyView;

        selectedItems = new SparseBooleanArray();

        mRefreshBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each list type reloads only for its own action, always page 1 with 30 items,
                // which replaces the list.
                if (intent.getAction().equals(GCMPrefs.REFRESH_BUDDIES) && mType == BuddiesFragment.BUDDIES_TYPE) {
                    loadAdapter(BuddiesFragment.BUDDIES_TYPE, 1, 30);
                }
                if (intent.getAction().equals(GCMPrefs.REFRESH_REQUEST) && mType == BuddiesFragment.REQUEST_TYPE) {
                    loadAdapter(BuddiesFragment.REQUEST_TYPE, 1, 30);
                }
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        switch (viewType) {
            case BuddiesFragment.REQUEST_TYPE:
                View requests = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.connection_item, parent, false);
                // The listener is read when each holder is created, so it should be set before the
                // RecyclerView first lays out rows.
                vh = new RequestViewHolder(requests, getBuddiesAdapterListener());
                break;
            case BuddiesFragment.BUDDIES_TYPE:
                View connects = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.buddies_connection_item, parent, false);
                vh = new BuddyViewHolder(connects, getBuddiesAdapterListener());
                break;
            // Unknown view types fall back to the buddy layout.
            default:
                View defaultV = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.buddies_connection_item, parent, false);
                vh = new BuddyViewHolder(defaultV, getBuddiesAdapterListener());
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Connection connection = getItem(position);
        int type = getItemViewType(position);
        if (type == BuddiesFragment.REQUEST_TYPE) {
            ((RequestViewHolder) holder).bindHolder(connection, mContext);
        }
        if (type == BuddiesFragment.BUDDIES_TYPE) {
            ((BuddyViewHolder) holder).bindHolder(connection, mContext);
        }
    }

    public void setmType(int _type) {
        this.mType = _type;
    }

    private Connection getItem(int position) {
        return mConnections.get(position);
    }


    @Override
    public int getItemViewType(int position) {
        /**
         * Return the 2 view type:
         * Connection (Buddies)
         * Requests (Connection Request)
         */
        // Chat items show as buddies (200), and all others show as requests (100).
        return getItem(position).isChat() ? BuddiesFragment.BUDDIES_TYPE : BuddiesFragment.REQUEST_TYPE;
    }

    @Override
    public int getItemCount() {
        return mConnections.size();
    }

    public void handleEmptyViewState() {
        if (emptyView != null) {
            if (getItemCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * pageNum is updated before the asynchronous request is made. A type other than the two known
     * ones, or a key reported not ready, sends no request.
     */
    public void loadAdapter(final int type, final int page, final int count) {
        pageNum = page;
        final HighThereAES highthereAES = new HighThereAES();
        highthereAES.setmAESListener(new HighThereAES.AESListener() {
            @Override
            public void onKeyReady(boolean isReady) {
                if (isReady) {
                    ConnectionsCallBack callback = new ConnectionsCallBack();
                    callback.setHighThereAES(highthereAES);

                    switch (type) {
                        case BuddiesFragment.REQUEST_TYPE:
                            ApiClient.getClient().requests(page, count, highthereAES.getAppResult(), callback);
                            break;
                        case BuddiesFragment.BUDDIES_TYPE:
                            ApiClient.getClient().connections(page, count, "approved", highthereAES.getAppResult(), callback);
                            break;
                    }
                }
            }
        });
        highthereAES.getKey();
    }

    /**
     * For example, after page 1 a next-page call asks for page 2; otherwise loading restarts at
     * page 1. Each page holds 30 items.
     */
    public void loadContent(boolean nextPage, int type) {
        if (nextPage) {
            pageNum++;
        } else {
            pageNum = 1;
        }
        loadNextPage(type, pageNum, 30);
    }

    public List<Connection> getItems() {
        List<Connection> list = new ArrayList<>();
        // The selected flag travels with each connection, so a removed row or a reloaded list
        // can't shift the selection onto another connection. The result follows list order.
        for (Connection connection : mConnections) {
            if (connection.isSelected()) {
                list.add(connection);
            }
        }
        return list;
    }

    public void removeItem(int position) {
        // Positions past the end are ignored.
        if (mConnections.size() > position) {
            mConnections.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void removeItem(Connection connection) {
        // Matching uses Connection equality, and the index is found before removal so the right
        // row is animated out.
        if (mConnections.contains(connection)) {
            int i = mConnections.indexOf(connection);
            mConnections.remove(connection);
            notifyItemRemoved(i);
        }
    }

    public void loadNextPage(int type, int page, int count) {
        loadAdapter(type, page, count);
    }

    public void setRefreshLayout(SwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
    }

    private class ConnectionsCallBack extends AESCallBack {
        @Override
        public void success(JsonElement json, Response response) {
            Gson gson = new Gson();
            try {
                // The reply must be an object with a "connections" array and a "page" number; a
                // wrong shape makes Gson throw IllegalStateException, which leaves the list
                // unchanged and only logs.
                JsonArray jArray = json.getAsJsonObject().get("connections").getAsJsonArray();

                List<Connection> connections = gson.fromJson(jArray, new TypeToken<List<Connection>>() {
                }.getType());

                try {
                    connections = getHighThereAES().decryptConnections(connections);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }

                if (json.getAsJsonObject().get("page").getAsInt() <= 1) {
                    // The selection stays with the connections still listed, at their new
                    // positions; a selected connection that has left the list is no longer counted.
                    List<Connection> selected = getItems();
                    selectedItems.clear();
                    // Selection positions are rebuilt against the new order. For example, a
                    // selected connection that moves from index 4 to index 0 is now stored under
                    // key 0.
                    for (int i = 0; i < connections.size(); i++) {
                        if (selected.contains(connections.get(i))) {
                            connections.get(i).setSelected(true);
                            selectedItems.put(i, true);
                        }
                    }
                    mConnections = connections;
                } else {
                    if (mConnections != null && connections != null) {
                        mConnections.addAll(connections);
                    }
                }

                // The unread count comes from "unread_count" when present, otherwise from
                // "unread_hitheres"; "total_count" is optional and keeps the previous value when
                // absent.
                if (json.getAsJsonObject().has("unread_count")){
                    mUnreadCount = json.getAsJsonObject().get("unread_count").getAsInt();
                } else {
                    mUnreadCount = json.getAsJsonObject().get("unread_hitheres").getAsInt();
                }
                if (json.getAsJsonObject().has("total_count")){
                    mTotalCount = json.getAsJsonObject().get("total_count").getAsInt();
                }

                notifyDataSetChanged();
                handleEmptyViewState();

                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            } catch (IllegalStateException e) {
                Log.e("CONNECTIONS", "Error loading connections list");
            }
        }

        @Override
        public void failure(RetrofitError error) {
            super.failure(error);
        }
    }


    public void toggleSelection(int pos) {
        // pos must be a valid list index; the position map and the row's flag flip together so
        // both records agree.
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
            mConnections.get(pos).setSelected(false);
        } else {
            selectedItems.put(pos, true);
            mConnections.get(pos).setSelected(true);
        }
        notifyItemChanged(pos);
    }

    public void clearSelections() {
        selectedItems.clear();
        for (int i = 0; i < mConnections.size(); i++) {
            Connection con = getItem(i);
            if (con.isSelected()) {
                con.setSelected(false);
            }
        }
        // A full refresh redraws every row, since any of them may have been selected.
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        // Counts entries in the position map, not the per-connection flags.
        return selectedItems.size();
    }

    public List<Integer> getSelectedItems() {
        List<Integer> items =
                new ArrayList<>(selectedItems.size());
        // SparseBooleanArray keeps its keys sorted, so positions come back in ascending order.
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(GCMPrefs.REFRESH_BUDDIES);
        filter.addAction(GCMPrefs.REFRESH_REQUEST);
        // LocalBroadcastManager delivers only broadcasts sent within this app process.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mRefreshBroadcast, filter);
    }

    public void unRegisterReceiver() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mRefreshBroadcast);
    }


    public void setBuddiesAdapterListener(BuddiesAdapterListener listener) {
        mBuddiesAdapterListener = listener;
    }

    public BuddiesAdapterListener getBuddiesAdapterListener() {
        return mBuddiesAdapterListener;
    }
}
