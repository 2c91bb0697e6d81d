/*
 * Carries one hit's author, body text and creation time for display, with demo defaults in the
 * fields that no constructor overwrites. The boolean constructor marks a placeholder entry and
 * replaces the body with an empty-list message. getSocialTimestamp turns created_at into relative
 * text with PrettyTime, and loadImage puts a given picture URL into an ImageView through Picasso.
 */
package com.solrelix.highthere.model;

import android.widget.ImageView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.utils.ApplicationData;
import com.solrelix.highthere.utils.UserHelper;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

public class HitsModel implements Serializable {

	private static final long serialVersionUID = 1234567890L;
	// Model
	private long user_id;
	private User user;

	private long id;
	private long daily_joint_id;
	private String jointOP = "DemoUser";
	private String opProfilePic = "https://33.media.tumblr.com/avatar_1d700bef45e4_128.png";

	private String body = "Lmao!!! @DemoBuddy pass that #joint!";
	private String created_at = "Tue, 2:15 pm";
	// Dummy Data
	private boolean dummy = false;

	public HitsModel() {

	}

	public HitsModel(boolean _dummy) {
		dummy = _dummy;
		body = "No Comments yet, Be the first one!";
	}

	public long getId() {
		return id;
	}

	public boolean isHitMine() {
		// Needs user to be set: equals is called on it, so a null user fails here.
		return getUser().equals(UserHelper.getCurrentUser());
	}


	public boolean isDummy() {
		return dummy;
	}

	public User getUser() {
		return user;
	}

	public String getFirstName() {
		return jointOP;
	}

	public String getBody() {
		return body;
	}

	public String getTime() {
		return (created_at != null) ? created_at : "";
	}

	public String getSocialTimestamp() {
		PrettyTime prettyTime = new PrettyTime();
		String timeString = "";
		String messageTime = getTime();
		// convert string to date

		try {
			// Expects an ISO-style UTC string with milliseconds and a literal Z. Formatting and
			// re-parsing in the device zone returns the same instant without its milliseconds.
			SimpleDateFormat userDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			userDF.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = userDF.parse(messageTime);
			SimpleDateFormat socialDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			socialDF.setTimeZone(TimeZone.getDefault());
			String dateString = socialDF.format(date);
			date = socialDF.parse(dateString);
			timeString = prettyTime.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeString;
	}

	public String getOpPic() {
		return opProfilePic;
	}

	public void loadImage(ImageView imageView, String url) {
		if (imageView != null) {
			try {
				 Picasso.with(ApplicationData.getAppContext()).load(url)
						 .placeholder(R.drawable.ic_contact_picture).fit().centerCrop().into(imageView);
			} catch (IllegalArgumentException e) {
				Picasso.with(ApplicationData.getAppContext()).load(R.drawable.ic_contact_picture).fit().centerCrop().into(imageView);
			}
		}


	}

}
