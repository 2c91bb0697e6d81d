/*
 * Lists connections, which are chats and meet requests, and can narrow them by name. Two lists are
 * kept: mConnections holds everything, and mFilterConnections holds the last filter result.
 * isFiltered decides which list getCount and getItem read. ConnectionFilter builds matches in
 * performFiltering and swaps them in through publishResults, which then notifies the list. Each
 * row shows a chat's last message, a pending note for a request the user sent, or connect and pass
 * buttons for a request received. A successful button call removes the connection from both lists
 * and tells the fragment.
 */
package com.solrelix.highthere.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.SearchActivity;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.fragments.ConnectionsListFragment;
import com.solrelix.highthere.fragments.ConnectionsPageFragment;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.GCMPrefs;
import com.solrelix.highthere.utils.JointHelper;
import com.solrelix.highthere.utils.UserHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ConnectionsListAdapter extends ArrayAdapter<Connection> {
    /**
     * Values returned by getItemViewType, which also decides what each row shows.
     */
    public static final int TYPE_REQUEST = 0;
    public static final int TYPE_CHAT = 1;
    public static final int TYPE_SENT_REQUEST = 2;
    /**
     * Set only by the ConnectionsListFragment constructor; when it is null, data changes and
     * picture taps are not passed on.
     */
    private ConnectionsListFragment mFragment;

    private List<Connection> mConnections;
    private Context mCntx;

    SearchActivity searchActivity;

    /**
     * Holds the result of the last non-empty filter; it is read only while isFiltered is true.
     */
    private List<Connection> mFilterConnections;
    private boolean isFiltered;



    /**
     * Created with the adapter, so getFilter normally hands back this same instance.
     */
    ConnectionFilter filter = new ConnectionFilter();

    public ConnectionsListAdapter(Context context, int resource, List<Connection> objects, SearchActivity activity) {
        super(context, resource, objects);
        this.mConnections = objects;
        this.searchActivity = activity;
        isFiltered = false;
        this.mCntx = context;
    }

    public ConnectionsListAdapter(Context context, int resource, List<Connection> objects, ConnectionsListFragment fragment) {
        super(context, resource, objects);
        this.mConnections = objects;
        this.mFragment = fragment;
        isFiltered = false;
        this.mCntx = context;
    }

    /**
     * The page fragment passed in is not stored, so rows built by this adapter have no fragment to
     * notify or to open profiles in.
     */
    public ConnectionsListAdapter(Context context, int resource, List<Connection> objects, ConnectionsPageFragment fragment) {
        super(context, resource, objects);
        this.mConnections = objects;
        isFiltered = false;
        this.mCntx = context;
    }

    @Override
    public int getCount() {
        if (!isFiltered) {
            return mConnections != null ? mConnections.size() : 0;
        } else {
            return mFilterConnections != null ? mFilterConnections.size() : 0;
        }
    }

    /**
     * Newest first: item2 is compared with item1, so a later update time comes earlier. A pair
     * where either time is null counts as equal.
     */
    public void sort() {
        Collections.sort(mConnections, new Comparator<Connection>() {
            @Override
            public int compare(Connection item1, Connection item2) {
                if (item1.getUpdateTime() != null && item2.getUpdateTime() != null) {
                    return item2.getUpdateTime().compareTo(item1.getUpdateTime());
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * The position indexes the full list, not the filtered one.
     */
    public void toggleSelection(int position, boolean selected){
        mConnections.get(position).setSelected(selected);
    }

    public void removeSelection(){
        for (Connection c: mConnections){
            c.setSelected(false);
        }
    }

    /**
     * Looks only at the first item of the whole list, whatever the filter shows, so it never
     * returns TYPE_SENT_REQUEST. A return of 3 means the list is empty.
     */
    public int getType() {
        if (mConnections.size() > 0) {
            return mConnections.get(0).isChat() ? TYPE_CHAT : TYPE_REQUEST;
        }
        return 3;
    }

    /**
     * The connection acted on leaves the list, and the filtered list when one is shown, wherever
     * it is now.
     */
    private void removeConnection(Connection connection) {
        mConnections.remove(connection);
        if (mFilterConnections != null)
            mFilterConnections.remove(connection);
    }

    /**
     * The given list becomes the full list and is sorted in place, which reorders the caller's
     * list too.
     */
    public void swapItems(List<Connection> items) {
        mConnections = items;
        sort();
        ConnectionsListAdapter.this.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        if ( filter == null ) {
            filter = new ConnectionFilter();
            return filter;
        }
        return filter;
    }

    public class ConnectionFilter extends Filter {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // Lowercasing the constraint here, and each name below, makes the match
            // case-insensitive: "an" matches "Dana".
            constraint = constraint.toString().toLowerCase();
            Filter.FilterResults newFilterResults = new Filter.FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<Connection> auxData = new ArrayList();
                for ( int i=0; i<mConnections.size(); i++ ) {
                    if (mConnections.get(i).getName().toLowerCase().contains(constraint)) {
                        auxData.add(mConnections.get(i));
                    }
                }

                newFilterResults.count = auxData.size();
                newFilterResults.values = auxData;
            }
            else {
                // An empty constraint gives back the full list itself rather than a copy.
                newFilterResults.count = mConnections.size();
                newFilterResults.values = mConnections;
            }

            return newFilterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // For an empty constraint the values are mConnections itself, so this cast needs that
            // list to be an ArrayList.
            ArrayList<Connection> auxData = (ArrayList<Connection>) results.values;

            // Set here, on the UI thread, together with the list that getCount and getItem read.
            isFiltered = constraint != null && constraint.length() > 0;
            if (isFiltered) {
                mFilterConnections = auxData;
            }
            else {
                // With no constraint, the full list is reassigned from the result, which is the
                // same list, and getCount and getItem go back to reading it.
                mConnections = auxData;
            }

            ConnectionsListAdapter.this.notifyDataSetChanged();
        }
    }



    @Override
    public Connection getItem(int position) {
        // The position counts within whichever list is currently shown.
        if ( !isFiltered ) {
            return mConnections.get(position);
        } else {
            return mFilterConnections.get(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A chat is TYPE_CHAT. Otherwise, a request whose sender is the signed-in user is
        // TYPE_SENT_REQUEST, and any other request is TYPE_REQUEST.
        if (getItem(position).isChat())
            return TYPE_CHAT;

        User user = UserHelper.getCurrentUser();
        if (getItem(position).getSenderId() == user.getId())
            return TYPE_SENT_REQUEST;

        return TYPE_REQUEST;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Rows are recycled, so background, typefaces, visibilities and listeners are all set
        // again below.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.connection_item, null);
        }
        final Connection connection = getItem(position);

        TextView connectionNameTV = (TextView) convertView.findViewById(R.id.tv_connection_name);
        TextView messageCounterTV = (TextView) convertView.findViewById(R.id.tv_connection_counter);
        TextView messageTV = (TextView) convertView.findViewById(R.id.tv_connection_message);
        TextView timeTV = (TextView) convertView.findViewById(R.id.tv_connection_time);

        TextView videoIcon = (TextView) convertView.findViewById(R.id.icon_play);

        ImageView verificationBadge = (ImageView) convertView.findViewById(R.id.verification_badge);

        Integer counter = connection.getUnread_message_count();
        String myStory = connection.getRecipient().getMy_story();
        String connectionName = connection.getName();
        String socialTime = connection.getSocialTimestamp();


        if (connection.isSelected()) {
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.light_blue));
        } else {
            convertView.setBackgroundColor(Color.WHITE);
        }

        connectionNameTV.setText(connectionName);

        // A null or zero unread count hides the counter and uses normal type; any other count
        // shows the number in bold on name, message and time.
        if (counter == null || counter == 0) {
            messageCounterTV.setVisibility(View.GONE);
            connectionNameTV.setTypeface(null, Typeface.NORMAL);
            messageTV.setTypeface(null, Typeface.NORMAL);
            timeTV.setTypeface(null, Typeface.NORMAL);
        } else {
            messageCounterTV.setVisibility(View.VISIBLE);
            messageCounterTV.setText(counter.toString());
            timeTV.setTypeface(null, Typeface.BOLD);
            connectionNameTV.setTypeface(null, Typeface.BOLD);
            messageTV.setTypeface(null, Typeface.BOLD);
        }


        if (connection.getRecipient().getVerified()) {
            verificationBadge.setVisibility(View.VISIBLE);
        } else {
            verificationBadge.setVisibility(View.GONE);
        }

        // A missing story falls back to the empty-state string. The text may be replaced below by
        // the chat's last message or by the pending label.
        if (TextUtils.isEmpty(myStory))
            myStory = getContext().getString(R.string.my_story_empty_state);
        messageTV.setText(myStory.trim());

        timeTV.setText(socialTime);

        // Chats never show the request buttons, and their last message goes through
        // JointHelper.hackTheSpam before display.
        if (connection.isChat()) {
            convertView.findViewById(R.id.pass_connect_layout).setVisibility(View.GONE);
            if (!TextUtils.isEmpty(connection.getLast_message())) {
                CharSequence message = JointHelper.hackTheSpam(connection.getLast_message());
                messageTV.setText(message);
            }
        } else {

            // Used for approving a request. Beyond what the pass callback does, it also sends a
            // local REFRESH_BUDDIES broadcast so other screens can reload.
            final Callback callback = new BaseCallback() {
                @Override
                public void success(JsonElement jsonObject, Response response) {
                    // successfully passed / approved
                    Log.d("CONNECT", "APPROVED/PASSED");
                    // The row disappears from the full list and from the filtered list. The
                    // fragment is told before this adapter refreshes.
                    removeConnection(connection);
                    if (mFragment != null)
                        mFragment.dataChanged();
                    if (searchActivity != null) {
                    }
                    ConnectionsListAdapter.this.notifyDataSetChanged();
                    final Intent refreshBuddies = new Intent(GCMPrefs.REFRESH_BUDDIES);
                    LocalBroadcastManager.getInstance(mCntx).sendBroadcast(refreshBuddies);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Error
                    Toast.makeText(getContext(), R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
                }
            };

            // Used for passing on a request. It removes the row the same way, but sends no
            // broadcast.
            final Callback passedCallback = new BaseCallback() {
                @Override
                public void success(JsonElement jsonObject, Response response) {
                    // successfully passed / approved
                    Log.d("CONNECT", "APPROVED/PASSED");
                    removeConnection(connection);
                    if (mFragment != null)
                        mFragment.dataChanged();
                    if (searchActivity != null) {
                    }
                    ConnectionsListAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Error
                    Toast.makeText(getContext(), R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
                }
            };

            // A request where the sender is the recipient came from the other party, so the user
            // can accept or reject it.
            if (connection.getSenderId() == connection.getRecipient().getId()) {
                convertView.findViewById(R.id.bt_pass).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.pass_connect_layout).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.bt_connect).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FlurryAgent.logEvent("Request Accept");
                        // Approval is keyed by the connection's id, while the pass call below is
                        // keyed by the sender's id, given as a string.
                        ApiClient.getClient().meetApprove(connection.getId(), callback);
                    }
                });

                convertView.findViewById(R.id.bt_pass).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FlurryAgent.logEvent("Request Reject");
                        ApiClient.getClient().meetPass(connection.getSenderId() + "", passedCallback);
                    }
                });
            } else {
                // A request the user sent has no actions and shows the pending label in place of
                // the story.
                convertView.findViewById(R.id.pass_connect_layout).setVisibility(View.GONE);
                convertView.findViewById(R.id.bt_pass).setVisibility(View.GONE);
                messageTV.setText(R.string.pending);
            }

        }

        ImageView pic = (ImageView) convertView.findViewById(R.id.connection_pic);
        // Opens the recipient's profile in the list fragment when one was given; otherwise the tap
        // does nothing.
        pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment != null)
                    mFragment.loadUserProfile(connection.getRecipient());
                if (searchActivity != null) {
                }
            }
        });
        // The connection itself fills the picture and the play icon view for this row.
        connection.loadImage(pic);

        connection.hasVideo(videoIcon);

        return convertView;
    }
}
