/*
 * Represents one joint post: its author, text, tags, conversation ids, media URLs, counts, and the
 * viewer's liked, commented and supplier flags, kept Serializable so it can be passed whole.
 * getType and getJointUrl work out the media kind from image_url and video_url, where the texts
 * "no-image" and "no-video" mean absent. The counter methods change a count and its matching flag
 * together. Two timestamp methods turn the UTC created_at into relative or calendar text, and two
 * loaders push the chosen media URL into an ImageView through Picasso or Glide.
 */
package com.solrelix.highthere.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.solrelix.highthere.R;
import com.solrelix.highthere.utils.ApplicationData;
import com.solrelix.highthere.utils.UserHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * @brief Base class that defines a joint message:
 * - Author: user_id, user, jointOP
 * - Joint: body, image_url, video_url
 * - Timestamp: created_at
 * - Other: liked, commented, supplier
 */

public class JointModel implements Serializable {

	/**
	 * Values returned by getType.
	 */
	public static final int TEXT_JOINT = 0;
	public static final int IMAGE_JOINT = 1;
	public static final int VIDEO_JOINT = 2;

	private static final long serialVersionUID = 1234567890L;
	// Model
	private long user_id;
	private User user;
	private List<Long> conversation_ids;
	private long id;
	private List<String> tags;
	private String jointOP = "";
	private String opProfilePic = "";

	/* Joint */
	private String body;
	/**
	 * Sentinel meaning no image. getType and getJointUrl test for it with contains, so any URL
	 * containing this text also counts as absent.
	 */
	private String image_url = "no-image";
	/**
	 * Sentinel meaning no video, tested with contains in the same way as the image sentinel.
	 */
	private String video_url = "no-video";
	private String created_at;
	private int joint_likes_count;
	private int joint_comments_count;
	private boolean liked = false;
	private boolean commented = false;
	private boolean supplier = false;
	// Dummy Data
	private boolean dummy = false;
	private int jointType = TEXT_JOINT;

	public JointModel() {

	}

	/**
	 * Builds one of eight sample joints, selected by 0 to 7. Each case sets body, image_url and
	 * jointType, and video_url keeps its sentinel throughout. Any other value leaves body null and
	 * both URLs at their sentinels.
	 */
	public JointModel(int predefined) {

		switch (predefined) {
		case 0:
			body = "This is my #square picture joint";
			image_url = "http://i.imgur.com/PPHsfkJ.jpg";
			jointType = IMAGE_JOINT;
			break;
		case 1:
			body = "This is my #portrait aka #selfie picture joint";
			image_url = "http://36.media.tumblr.com/ea5d21f0e40d09cc7db3e0a55fae0147/tumblr_nn4pj6rmzS1sjb1hgo1_500.jpg";
			jointType = IMAGE_JOINT;
			break;
		case 2:
			body = "This is my #landscape picture joint";
			image_url = "https://i.ytimg.com/vi/TgyWQ43YPNg/maxresdefault.jpg";
			jointType = IMAGE_JOINT;
			break;
		case 3:
			body = "This is my #memecomics joint";
			image_url = "https://s-media-cache-ak0.pinimg.com/736x/b4/5a/99/b45a990b84dd1f294e6c41e5fd90cef2.jpg";
			jointType = IMAGE_JOINT;
			break;
		case 4:
			body = "This is my #portraitvideo #kappa joint";
			image_url = "https://15-lvl3-gcs-pdl.vimeocdn.com/vimeo-prod-skyfire-std-us/01/984/5/129920646/376452317.mp4?expires=1452723094&token=YOUR_VIMEO_TOKEN";
			jointType = VIDEO_JOINT;
			break;
		case 5:
			body = "This is my #landscapevideo joint";
			image_url = "http://ak1.picdn.net/shutterstock/videos/3885476/preview/stock-footage-countdown-leader-graphic-with-film-burn-rolling-effect-grayscale.mp4";
			jointType = VIDEO_JOINT;
			break;
		case 6:
			body = "This is my #text joint with a lot of text for the joint \n" +
					" yeaaah lots of text";
			image_url = "https://s-media-cache-ak0.pinimg.com/736x/b4/5a/99/b45a990b84dd1f294e6c41e5fd90cef2.jpg";
			jointType = TEXT_JOINT;
			break;
		case 7:
			body = "The cows playing around #gotmilk?";
			image_url = "http://images.all-free-download.com/footage_preview/mp4/cows_103.mp4";
			jointType = VIDEO_JOINT;
			break;
		}
	}

	/**
	 * Every argument is stored as given. The image and video URLs must not be null, because
	 * getType and getJointUrl call contains on them.
	 */
	public JointModel(String _body, String imgUrl,String _videoUrl, List<String> _tags, List<Long> _conversation_ids){
		body = _body;
		image_url = imgUrl;
		video_url = _videoUrl;
		tags = _tags;
		conversation_ids = _conversation_ids;
	}

	public JointModel(boolean _dummy) {
		dummy = _dummy;
		body = "";
	}

	public boolean isJointMine() {
		// A joint without a user is never mine; otherwise User.equals against the current user
		// decides.
		return (getUser() == null) ? false : getUser().equals(UserHelper.getCurrentUser());
	}

	public boolean isDummy() {
		return dummy;
	}

	public User getUser() {
		return user;
	}

	public String[] getTags() {
		// Joining with spaces and then splitting on spaces breaks any tag that contains a space
		// into separate words, e.g. ["a b", "c"] gives ["a", "b", "c"]. An empty list gives an
		// empty array.
		String[] empty = new String[] {};
		if(tags==null) return empty;
		CharSequence seq = TextUtils.join(" ", tags);
		return TextUtils.split(seq.toString(), " ");
	}

	public List<Long> getConversation_ids() {
		return conversation_ids;
	}

	public long getId() {
		return id;
	}

	public long getUser_id() {
		return user_id;
	}

	public String getJointOP() {
		return jointOP;
	}

	public String getVideoUrl() {
		return video_url;
	}
	public String getImageUrl() {
		return image_url;
	}

	public void setImageUrl(String image_url) {
		this.image_url = image_url;
	}

	public void setVideoUrl(String video_url) {
		this.video_url = video_url;
	}

	public String getBody() {
		return body;
	}

	public String getJointTime() {
		return created_at;
	}

	public String getJointUrl() {
		// Prefers the image when the video is the sentinel and the image is a valid URL, then the
		// video when the image is the sentinel and the video is valid. In every other case, even
		// when both are sentinels, image_url comes back as is.
		if (getVideoUrl().contains("no-video") && URLUtil.isValidUrl(getImageUrl())) {
			return image_url;
		}else if(getImageUrl().contains("no-image") && URLUtil.isValidUrl(getVideoUrl())){
			return video_url;
		}
		return image_url;
	}

	public String getOpPic() {
		return opProfilePic;
	}

	public int getType() {
		// Both sentinels give TEXT_JOINT; a sentinel video plus a valid image gives IMAGE_JOINT; a
		// sentinel image plus a valid video gives VIDEO_JOINT. Anything else, such as two real
		// URLs or a malformed one, falls back to TEXT_JOINT.
		int type = TEXT_JOINT;
		if (image_url.contains("no-image") && video_url.contains("no-video")) {
				type = TEXT_JOINT;
		}else {
			if (video_url.contains("no-video") && URLUtil.isValidUrl(image_url)) {
				type = IMAGE_JOINT;
			} else if (image_url.contains("no-image") && URLUtil.isValidUrl(video_url)) {
				type = VIDEO_JOINT;
			}
		}
		return type;
	}

	public void setCommented(boolean commented) {
		this.commented = commented;
	}

	public boolean getCommented() {
		return commented;
	}

	public int getJoint_comments_count() {
		return joint_comments_count;
	}

	/**
	 * Bumps the comment count and sets commented in the same step, so the two change together.
	 */
	public void addHit() {
		joint_comments_count+=1;
		setCommented(true);
	}

	public void removeHit() {
		// Has no lower bound: removing from a count of 0 leaves -1. commented becomes false
		// whatever the count is.
		joint_comments_count-=1;
		setCommented(false);
	}

	public void setLiked(boolean like) {
		liked = like;
	}
	public boolean getLiked() {
		return liked;
	}
	/**
	 * The like count. addBuds and removeBuds move it by one, set liked to match, and have no lower
	 * bound.
	 */
	public int getbuds() {
		return joint_likes_count;
	}
	public void addBuds() {
		joint_likes_count+=1;
		setLiked(true);
	}
	public void removeBuds() {
		joint_likes_count-=1;
		setLiked(false);
	}

	public void setSupplier(boolean supplier) {
		this.supplier = supplier;
	}

	/**
	 * Reports the supplier flag set by setSupplier.
	 */
	public boolean getPreferred() {
		return supplier;
	}

	public String getSocialTimestamp() {
		PrettyTime prettyTime = new PrettyTime();
		String timeString = "";
		String messageTime;
		// With no created_at, falls back to a fixed instant instead of empty text. Formatting and
		// re-parsing with one formatter in the device zone returns that same instant, which
		// PrettyTime renders relative to now.
		if(getJointTime()!=null) {
			messageTime = getJointTime();
		}else {
			Date fixedDate = new Date(23443000);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			try {
				String dateString = dateFormat.format(fixedDate);
				fixedDate = dateFormat.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
				return timeString;
			}
			timeString = prettyTime.format(fixedDate);
			return  timeString;
		}
		try {
			// created_at must match the UTC pattern with milliseconds and a literal Z. The
			// device-zone round trip drops the milliseconds but keeps the instant, and a parse
			// failure is logged and yields empty text.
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
	/**
	 * Calendar-style variant. A missing created_at shows PrettyTime's text for the present moment.
	 * Otherwise a message from today reads "Today, " plus hour and minute, and older ones show
	 * weekday, month, day and time.
	 */
	public String getSocialTimestampNEW() {
		PrettyTime prettyTime = new PrettyTime();
		String timeString = "";
		String messageTime;
		if(getJointTime()!=null) {
			messageTime = getJointTime();
		}else {
			Date nowDate = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
			try {
				String dateString = dateFormat.format(nowDate);
				nowDate = dateFormat.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
				return timeString;
			}
			timeString = prettyTime.format(nowDate);
			return  timeString;
		}
		try {
			SimpleDateFormat userDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
			userDF.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date messageDate = userDF.parse(messageTime);
			Calendar messageCal = Calendar.getInstance();
			messageCal.setTime(messageDate);
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			//Check if message is from today.
			if(now.get(Calendar.DATE) == messageCal.get(Calendar.DATE) &&
					now.get(Calendar.MONTH) == messageCal.get(Calendar.MONTH) &&
					now.get(Calendar.YEAR) == messageCal.get(Calendar.YEAR) ){
				// Output uses the device's default zone and locale, which are the formatter's
				// defaults.
				SimpleDateFormat socialDF = new SimpleDateFormat("h:mm a", Locale.getDefault());
				timeString = "Today, "+socialDF.format(messageDate);
				socialDF.setTimeZone(TimeZone.getDefault());
			}else {
				SimpleDateFormat socialDF = new SimpleDateFormat("EEE, MMM d h:mm a", Locale.getDefault());
				timeString = socialDF.format(messageDate);
				socialDF.setTimeZone(TimeZone.getDefault());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeString;
	}

	//Override equals method to compare joints
	@Override
	public boolean equals(Object o) {
		// Joints are equal when their ids match, whatever their other fields. Any other object
		// falls back to Object.equals.
		boolean result = false;
		if (o instanceof JointModel) {
			JointModel that = (JointModel) o;
			result = (this.id == that.getId());
		} else{
			result= super.equals(o);
		}
		return result;
	}

	//Create resized bitmap will load to imageView
	public void loadImage(ImageView imageView,final int size,final View progressBarHolder) {
		if (imageView != null) {
		    Transformation transformation = new Transformation() {
			
			@Override
			public Bitmap transform(Bitmap source) {
			    // Keeps the source aspect ratio at the target width: a 1000x500 source with size
			    // 400 has ratio 0.5 and becomes 400x200.
			    int targetWidth = size;
			    double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
			    int targetHeight = (int) (targetWidth * aspectRatio);
			    Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
			    // Picasso requires the source to be recycled when a new bitmap is returned.
			    // createScaledBitmap may return the source itself, and that one must stay alive.
			    if (result != source) {
				source.recycle();
			    }
			    return result;
			}
			
			@Override
			public String key() {
			    return "transformation" + " desiredWidth";
			}
		    };
			String imagePath = getJointUrl();
			try {
				Picasso.with(ApplicationData.getAppContext()).load(imagePath)
				.transform(transformation)
				.into(imageView, new ProgressCallback(progressBarHolder));
			} catch (IllegalArgumentException e) {
				// A path Picasso rejects, such as an empty one, gets the placeholder drawable,
				// center-cropped.
				Picasso.with(ApplicationData.getAppContext()).load(R.drawable.ic_contact_picture).fit()
				.centerCrop().into(imageView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Loads the same URL through Glide, fitted inside the view with a cross-fade. It uses the
	 * view's own context and shows a placeholder while loading.
	 */
	public void loadImageWithGlide(ImageView imageView) {
		if (imageView != null) {
			String imagePath = getJointUrl();
			Context ctx = imageView.getContext();

			Glide.with(ctx).load(imagePath)
					.placeholder(R.drawable.icon_bud_off)
					.crossFade()
					.fitCenter()
					.into(imageView);
		}
	}
	/**
	 * Hides the given holder view on both outcomes of a Picasso load.
	 */
	private class ProgressCallback implements Callback {

		private View mPBHolder;

		public ProgressCallback(View holder) {

			mPBHolder = holder;
		}

		@Override
		public void onSuccess() {

			mPBHolder.setVisibility(View.GONE);
		}

		@Override
		public void onError() {

			mPBHolder.setVisibility(View.GONE);
		}
	}







}
