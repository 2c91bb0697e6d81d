/*
 * Extends the buddy row with pass and connect actions for a pending connection request. bindHolder
 * shows the actions only when the sender id equals the recipient's id; otherwise it hides them and
 * shows the pending text. Pass and connect record which connection was acted on and send meetPass
 * or meetApprove through ApiClient. On success the matching callback tells the listener onByeThere
 * or onHighThere, with the row's current position. Taps on the name, message, picture and item
 * areas open the recipient's profile.
 */
package com.solrelix.highthere.views;

import android.content.Context;
import android.util.Log;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.listeners.BuddiesAdapterListener;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.utils.BaseCallback;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RequestViewHolder extends BuddyViewHolder implements View.OnClickListener {
    RelativeLayout actionHolder;
    StyleableTextView passRequestBtn;
    StyleableTextView connectRequestBtn;

    /** The connection whose pass or connect button was pressed last. */
    Connection mActedConnection;

    /**
     * Reads getAdapterPosition when the response arrives, so it counts rows removed meanwhile. If
     * the row is gone, or the holder now shows another connection, no position is passed on.
     */
    final Callback callback = new BaseCallback() {
        @Override
        public void success(JsonElement jsonObject, Response response) {
            Log.d("CONNECT", "APPROVED/PASSED");
            if (mConnection == mActedConnection && getAdapterPosition() != RecyclerView.NO_POSITION)
                mListener.onHighThere(getAdapterPosition());
        }

        @Override
        public void failure(RetrofitError error) {
            Log.i("error", "failure: " + error.toString());
        }
    };

    /**
     * Same guards as callback, but reports a passed request through onByeThere. Failures in both
     * callbacks are only logged, and the row is left as it is.
     */
    final Callback passCallback = new BaseCallback() {
        @Override
        public void success(JsonElement jsonObject, Response response) {
            Log.d("CONNECT", "APPROVED/PASSED");
            if (mConnection == mActedConnection && getAdapterPosition() != RecyclerView.NO_POSITION)
                mListener.onByeThere(getAdapterPosition());
        }

        @Override
        public void failure(RetrofitError error) {
            Log.i("error", "failure: " + error.toString());
        }
    };

    public RequestViewHolder(View view) {
        super(view);
    }

    public RequestViewHolder(View view, BuddiesAdapterListener adapterListener) {
        super(view, adapterListener);
        mListener = adapterListener;

        actionHolder = (RelativeLayout) view.findViewById(R.id.pass_connect_layout);
        passRequestBtn = (StyleableTextView) view.findViewById(R.id.bt_pass);
        connectRequestBtn = (StyleableTextView) view.findViewById(R.id.bt_connect);

        passRequestBtn.setOnClickListener(this);
        connectRequestBtn.setOnClickListener(this);
    }

    @Override
    public void bindHolder(Connection connection, Context context) {
        super.bindHolder(connection, context);
        // Shows the actions when the sender id equals the recipient's id; this branch makes all
        // three views visible again because a recycled holder may have hidden them in the else
        // branch.
        if(connection.getSenderId()==connection.getRecipient().getId()) {
            passRequestBtn.setVisibility(View.VISIBLE);
            actionHolder.setVisibility(View.VISIBLE);
            connectRequestBtn.setVisibility(View.VISIBLE);
        } else {
            actionHolder.setVisibility(View.GONE);
            passRequestBtn.setVisibility(View.GONE);
            // Replaces the message line with the pending text.
            messageTV.setText(R.string.pending);
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps do nothing and no request is sent.
        if (mListener != null) {
            switch (v.getId()) {
                case R.id.connection_item:
                case R.id.tv_connection_message:
                case R.id.tv_connection_name:
                case R.id.connection_description_layout:
                    mListener.onProfileClick(mConnection.getRecipient());
                    break;
                case R.id.connection_pic:
                    mListener.onProfileClick(mConnection.getRecipient());
                    break;
                case R.id.bt_pass:
                    // Recorded before the request so the callback can tell whether the holder
                    // still shows this connection when the answer arrives.
                    mActedConnection = mConnection;
                    // Passing sends the sender's id as a string, while approving uses the
                    // connection's own id.
                    ApiClient.getClient().meetPass(mConnection.getSenderId()+"", passCallback);
                    break;
                case R.id.bt_connect:
                    mActedConnection = mConnection;
                    ApiClient.getClient().meetApprove(mConnection.getId(), callback);
                    break;
            }
        }
    }
}
