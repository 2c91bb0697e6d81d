/*
 * Holds one chat message from the server and serves the chat views: an unread check against the
 * current user, a local display time parsed from the UTC created_at text, and an ordering on that
 * text. equals and hashCode use only id.
 */
package com.solrelix.highthere.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One chat message. Ordered by time, then id; equal by id.
 */
public class Message implements Serializable, Comparable<Message> {

    private static final long serialVersionUID = 1L;

    private long id;
    private long conversation_id;
    private long user_id;
    private String body;
    private String created_at;
    private boolean read;

    public long getId() {
        return id;
    }

    public long getUser_id() {
        return user_id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Not yet read by me: sent by the other user and not marked read.
     */
    public boolean unread(User me) {
        // The user's own messages never count as unread, whatever read says.
        return user_id != me.getId() && !read;
    }

    private Date getDate() {
        try {
            // Locale.US keeps parsing apart from the device locale; the Z is a literal, so UTC is
            // set here.
            SimpleDateFormat serverDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            serverDF.setTimeZone(TimeZone.getTimeZone("UTC"));
            return serverDF.parse(created_at);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The local time of the message: "3:05 PM" today, "May 12, 3:05 PM" before; "" without a time.
     */
    public String getSocialTimestampNEW() {
        Date date = getDate();
        if (date == null) {
            return "";
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar now = Calendar.getInstance();
        // Year and day of year must both match in the device zone, so the same day a year earlier
        // is not today.
        boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "h:mm a" : "MMM d, h:mm a", Locale.getDefault()).format(date);
    }

    @Override
    public int compareTo(Message other) {
        // The fixed-width UTC text sorts the way time does. A null created_at becomes "null",
        // which sorts after any digit string, so such messages come last.
        int byTime = String.valueOf(created_at).compareTo(String.valueOf(other.created_at));
        return byTime != 0 ? byTime : Long.compare(id, other.id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Message && ((Message) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
