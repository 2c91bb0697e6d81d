/*
 * Binds a list of Connection objects to list rows, showing each recipient's first name, story or
 * last message, distance from the current user, verification badge, photo and video marker. The
 * adapter keeps its own reference to the list in mConnections. swapItems replaces that list, and
 * MeetCallback removes entries from it after a successful connect request. getCount and getItem
 * read only that field, so after a swap the list given to the superclass constructor no longer
 * drives the rows. Chat rows hide the pass/connect controls. Other rows either offer a connect
 * button that calls meetConnect or show a pending label, and tapping the photo passes the
 * recipient to the SearchActivity given at construction.
 */
package com.solrelix.highthere.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.SearchActivity;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.fragments.ConnectionsPageFragment;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.UserHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UsersListAdapter extends ArrayAdapter<Connection> {

    public final static int TYPE_REQUEST = 0;
    public final static int TYPE_CHAT = 1;
    public final static int TYPE_SENT_REQUEST = 2;

    ProgressDialog mProgress;
    SearchActivity searchActivity;

    private ConnectionsPageFragment mFragment;

    /**
     * Read once, when the adapter is created. setDistance measures from this user, and if it is
     * null the distance shows as "?" through the catch branch there.
     */
    User mCurrentUser = UserHelper.getCurrentUser();

    /**
     * The list the rows are drawn from. It starts as the constructor's list, and MeetCallback
     * removes from whichever list is current when a reply arrives.
     */
    private List<Connection> mConnections;

    /**
     * objects is both handed to ArrayAdapter and kept in mConnections, so until swapItems runs,
     * removals show in both. activity receives taps on a row's photo.
     */
    public UsersListAdapter(Context context, int resource, List<Connection> objects, SearchActivity activity) {
        super(context, resource, objects);

        this.mConnections = objects;
        this.searchActivity = activity;
    }

    @Override
    public int getCount() {
        // A null list shows as zero rows instead of throwing.
        return mConnections == null ? 0 : mConnections.size();
    }

    public void sort() {
        Collections.sort(mConnections, new Comparator<Connection>() {
            @Override
            public int compare(Connection item1, Connection item2) {
                return 0;
            }
        });
    }

    /**
     * The given list is held as is, not copied. It must not be null, because sort hands it to
     * Collections.sort before the view is told to redraw.
     */
    public void swapItems(List<Connection> items) {
        this.mConnections = items;
        sort();
        notifyDataSetChanged();
    }

    @Override public Connection getItem(int i) {
        // Reads mConnections rather than the superclass list, so positions line up with getCount.
        return mConnections.get(i);
    }

    @Override public int getItemViewType(int position) {
        return 0;
    }

    @Override public long getItemId(int i) {
        return 0;
    }

    @Override public View getView(final int position, View view, ViewGroup viewGroup) {

        // A recycled row keeps the visibility and listeners it had for the connection it last
        // showed. The steps below set them again for this one.
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.connection_item, null);
        }

        final Connection connection = getItem(position);

        TextView connectionNameTV = ((TextView) view.findViewById(R.id.tv_connection_name));
        final TextView messageCounterTV = ((TextView) view.findViewById(R.id.tv_connection_counter));
        TextView messageTV = ((TextView) view.findViewById(R.id.tv_connection_message));
        TextView timeTV = ((TextView) view.findViewById(R.id.tv_connection_time));
        TextView videoIcon = ((TextView) view.findViewById(R.id.icon_play));
        ImageView verificationBadge = ((ImageView) view.findViewById(R.id.verification_badge));

        int counter = 0;

        // The story is the default text. For chat rows with a last message, that message replaces
        // it further down.
        String myStory = connection.getRecipient().getMy_story();
        String connectionName = connection.getRecipient().getFirst_name();

        connectionNameTV.setText(connectionName);
        // counter is 0 at this point, so each row hides the message counter and sets normal weight
        // on its name, message and time views.
        if ( counter == 0 ) {
            messageCounterTV.setVisibility(View.GONE);

            connectionNameTV.setTypeface(null, Typeface.NORMAL);
            messageTV.setTypeface(null, Typeface.NORMAL);
            timeTV.setTypeface(null, Typeface.NORMAL);


        }
        if(connection.getRecipient().getVerified()){
            verificationBadge.setVisibility(View.VISIBLE);
        }
        else{
            verificationBadge.setVisibility(View.GONE);
        }
        // TextUtils.isEmpty is true for null as well as "", so the trim below never runs on null.
        if(TextUtils.isEmpty(myStory)) {
            myStory = getContext().getString(R.string.my_story_empty_state);
        }

        messageTV.setText(myStory.trim());

        // timeTV, the view named for time, receives the distance text.
        setDistance(connection.getRecipient(), timeTV);

        if ( connection.isChat() ) {

            view.findViewById(R.id.pass_connect_layout).setVisibility(View.GONE);


            if (!TextUtils.isEmpty(connection.getLast_message()) )
                ((TextView)view.findViewById(R.id.tv_connection_message)).setText(connection.getLast_message());

        } else {

            // Captures the row's connection at bind time. On success it is removed from
            // mConnections, wherever it is by then.
            final MeetCallback meetCallback = new MeetCallback();
            meetCallback.setConnection(connection);

            // When the sender is not the recipient, the row offers a connect button. Otherwise it
            // shows the pending label in place of the story.
            if (connection.getSenderId() != connection.getRecipient().getId() ) {

                view.findViewById(R.id.bt_pass).setVisibility(View.VISIBLE);
                view.findViewById(R.id.pass_connect_layout).setVisibility(View.VISIBLE);

                view.findViewById(R.id.bt_connect).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        FlurryAgent.logEvent("Request Accept");
                        Log.d("USERLISTADAPTER", "tap on HT");
                        // Sends the recipient's id as connection_id. On success, meetCallback
                        // removes this row's connection and redraws.
                        ApiClient.getClient().meetConnect(connection.getRecipient().getId(), meetCallback);
                    }
                });

            view.findViewById(R.id.bt_pass).setVisibility(View.GONE);

            } else {

                view.findViewById(R.id.pass_connect_layout).setVisibility(View.GONE);
                view.findViewById(R.id.bt_pass).setVisibility(View.GONE);
                ((TextView)view.findViewById(R.id.tv_connection_message)).setText(R.string.pending);
            }
        }

        ImageView pic = (ImageView) view.findViewById(R.id.connection_pic);
            // The handler captures this position's connection, and setOnClickListener replaces any
            // handler left on a recycled row.
            pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("USERLISTADAPTER", "tap on pic ==> load profile");
                    searchActivity.loadUserProfile(connection.getRecipient());
                }
            });

        // Image loading and the video marker are left to Connection, which is given the views
        // directly.
        connection.loadImage(pic);
        connection.hasVideo(videoIcon);

        return view;
    }

    /**
     * Shows the current user's distance to user, rounded to a whole number and never below 1,
     * followed by the miles_away string. For example, 0.3 gives 1, 2.5 gives 3 and 7.49 gives 7.
     */
    void setDistance(User user, TextView distanceTV) {
        String distanceStr;
        try {
            double distance = mCurrentUser.distanceTo(user);
            distance = distance < 1 ? 1 : distance;

            distanceStr = Math.round(distance) + " " + getContext().getString(R.string.miles_away);

        } catch (NumberFormatException | NullPointerException e) {
            distanceStr = "? " + getContext().getString(R.string.miles_away);
        }
        distanceTV.setText(distanceStr);
    }

    /**
     * Handles the meetConnect reply for one row. The connection must be set before the request is
     * sent, since success removes whatever mConnection holds.
     */
    private class MeetCallback implements Callback<JsonElement> {
        Connection mConnection;

        void setConnection(Connection connection) {
            mConnection = connection;
        }
        @Override public void success(JsonElement jsonObject, Response response) {
            // The list may have shrunk or been swapped before the reply came back.
            mConnections.remove(mConnection);
            // List.remove matches by equals and changes nothing when no entry matches. The view is
            // redrawn either way.
            notifyDataSetChanged();
            Log.d("USERLISTADAPTER", "success: "+jsonObject.toString());
        }

        @Override public void failure(RetrofitError error) {
            // Failures are only logged, so the row stays and its connect button can be tapped
            // again.
            Log.d("USERLISTADAPTER", "fail: "+error.toString());
        }
    }
}
