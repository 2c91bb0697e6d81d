package com.solrelix.highthere.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.ocpsoft.prettytime.PrettyTime;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A HiThere between the current user and another one, always seen from the current user's side:
 * recipient is the other person, sender_id the one who sent it. status is "pending" for a
 * request and "approved" once the two are buddies.
 */
public class Connection implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private long sender_id;
    private String recipient_id;
    private User recipient;
    private String name;
    private String status;
    private long conversation_id;
    private String last_message;
    private Integer unread_message_count;
    private String created_at;
    private String updated_at;
    private transient boolean selected;

    public String getId() {
        return id;
    }

    public long getSenderId() {
        return sender_id;
    }

    public String getRecipient_id() {
        return recipient_id != null ? recipient_id : String.valueOf(recipient.getId());
    }

    public User getRecipient() {
        return recipient;
    }

    public String getName() {
        return name != null ? name : recipient.getFirst_name();
    }

    public boolean isChat() {
        return "approved".equalsIgnoreCase(status);
    }

    public boolean isPending() {
        return "pending".equalsIgnoreCase(status);
    }

    public long getConversation_id() {
        return conversation_id;
    }

    public String getLast_message() {
        return last_message;
    }

    public Integer getUnread_message_count() {
        return unread_message_count;
    }

    /**
     * The last activity time as the server sends it (yyyy-MM-dd'T'HH:mm:ss.SSS'Z', so it sorts
     * as text).
     */
    public String getUpdateTime() {
        return updated_at != null ? updated_at : created_at;
    }

    /**
     * The last activity time as "5 minutes ago"; "" when it does not parse.
     */
    public String getSocialTimestamp() {
        try {
            SimpleDateFormat serverDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            serverDF.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = serverDF.parse(getUpdateTime());
            return new PrettyTime().format(date);
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void loadImage(ImageView imageView) {
        recipient.loadImage(imageView);
    }

    /**
     * Shows the video icon when the other user has a profile video.
     */
    public void hasVideo(TextView videoIcon) {
        if (videoIcon != null) {
            videoIcon.setVisibility(recipient.hasVideo() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Connection && id != null && id.equals(((Connection) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
