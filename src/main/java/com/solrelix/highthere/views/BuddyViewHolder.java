/*
 * Binds one buddy connection to a list row and turns taps on the row into listener callbacks. The
 * two-argument constructor looks up every child view once and sends clicks on several of them to
 * this holder. bindHolder then fills those views from a Connection on each (re)use and stores that
 * connection. onClick reads the stored connection, so a row must be bound before its taps can
 * reach the listener.
 */
package com.solrelix.highthere.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.listeners.BuddiesAdapterListener;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.utils.JointHelper;

/**
 * Buddy View Holder used to display a users buddies on the user buddie list of the app.
 */
public class BuddyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    TextView connectionNameTV;
    TextView messageCounterTV;
    TextView videoIcon;
    ImageView verificationBadge;
    ImageView pic;
    TextView messageTV;
    TextView timeTV;

    View holder;

    View infoHolder;

    /**
     * Receives profile and chat taps; onClick skips all dispatch while this is null.
     */
    BuddiesAdapterListener mListener;

    /**
     * The connection from the latest bindHolder call, which onClick passes on or whose recipient
     * it passes on.
     */
    Connection mConnection;

    /**
     * Finds no child views and leaves mListener null, so clicks on a holder built this way reach
     * no listener.
     */
    public BuddyViewHolder(View itemView) {
        super(itemView);
    }

    public BuddyViewHolder(View itemView, BuddiesAdapterListener listener) {
        super(itemView);
        holder = itemView.findViewById(R.id.connection_item);
        infoHolder = itemView.findViewById(R.id.connection_description_layout);
        mListener = listener;
        connectionNameTV = (TextView) itemView.findViewById(R.id.tv_connection_name);
        messageCounterTV = (TextView) itemView.findViewById(R.id.tv_connection_counter);
        messageTV = (TextView) itemView.findViewById(R.id.tv_connection_message);
        timeTV = (TextView) itemView.findViewById(R.id.tv_connection_time);
        videoIcon =  (TextView) itemView.findViewById(R.id.icon_play);
        verificationBadge = (ImageView) itemView.findViewById(R.id.verification_badge);
        pic =  (ImageView) itemView.findViewById(R.id.connection_pic);
        pic.setOnClickListener(this);
        connectionNameTV.setOnClickListener(this);
        messageCounterTV.setOnClickListener(this);
        holder.setOnClickListener(this);
        infoHolder.setOnClickListener(this);
    }

    /**
     * Every visual state is set in both directions (shown and hidden, bold and normal, tinted and
     * white) so a recycled row keeps nothing from the connection it showed before.
     */
    public void bindHolder(Connection connection, Context _contx) {
        mConnection = connection;
        Integer unreadCounter = connection.getUnread_message_count();
        String description = connection.getRecipient().getMy_story();
        String name = connection.getName();
        String socialTimeString = connection.getSocialTimestamp();

        connectionNameTV.setText(name);

        // A null or zero count hides the badge and keeps normal text; a count of 3 shows "3" in
        // the badge and turns the name, message and time bold.
        if (unreadCounter == null || unreadCounter == 0) {
            messageCounterTV.setVisibility(View.GONE);
            connectionNameTV.setTypeface(null, Typeface.NORMAL);
            messageTV.setTypeface(null, Typeface.NORMAL);
            timeTV.setTypeface(null, Typeface.NORMAL);
        } else {
            messageCounterTV.setVisibility(View.VISIBLE);
            messageCounterTV.setText(String.valueOf(unreadCounter));
            timeTV.setTypeface(null, Typeface.BOLD);
            connectionNameTV.setTypeface(null, Typeface.BOLD);
            messageTV.setTypeface(null, Typeface.BOLD);
        }

        if (connection.getRecipient().getVerified()) {
            verificationBadge.setVisibility(View.VISIBLE);
        } else {
            verificationBadge.setVisibility(View.GONE);
        }

        // The empty-state string replaces a missing story before the branch below, because the
        // fallback path calls trim() on it.
        if (TextUtils.isEmpty(description)) {
            description = _contx.getString(R.string.my_story_empty_state);
        }

        // Only a chat with a last message shows that message, filtered through JointHelper; any
        // other connection shows the recipient's story.
        if (connection.isChat() && connection.getLast_message() != null) {
            CharSequence lastMessageSummary = JointHelper.hackTheSpam(connection.getLast_message());
            messageTV.setText(lastMessageSummary);
        }else {
            messageTV.setText(description.trim());
        }

        timeTV.setText(socialTimeString);

        // The connection loads the picture and decides whether the video icon applies.
        connection.loadImage(pic);

        connection.hasVideo(videoIcon);

        // Selected rows get the light blue resource colour; others are reset to white.
        if(connection.isSelected()){
            holder.setBackgroundColor(ContextCompat.getColor(_contx, R.color.light_blue));
        }else{
            holder.setBackgroundColor(Color.WHITE);
        }

    }

    @Override
    public void onClick(View view) {
        if(mListener != null)
        switch (view.getId()){
            // A tap on the picture opens the recipient's profile, while taps on the row, its info
            // block or the name open the chat.
            case R.id.connection_pic:
                mListener.onProfileClick(mConnection.getRecipient());
                break;
            case R.id.connection_item:
            case R.id.connection_description_layout:
            case R.id.tv_connection_message:
            case R.id.tv_connection_name:
                mListener.onChat((mConnection));
                break;
        }
    }

}
