package com.solrelix.highthere.model;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;
import android.widget.ImageView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.utils.ApplicationData;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A HighThere user, as the server sends it (Gson maps the JSON keys to the field names) plus the
 * values kept only on the device: session cookie, Facebook id and token, gender filter.
 * image_urls and interests travel as one joined string each (space- and comma-joined).
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String MALE = "male";
    public static final String FEMALE = "female";

    /** The server's picture for a user without pictures. */
    public static final String NO_PICTURE = "avatars/missing.png";
    /** Slot 0 holds a picture URL ending with this when the user has a profile video. */
    public static final String VIDEO_MARKER = "video-profile.jpg";

    private static final double METERS_PER_MILE = 1609.344;

    private long id;
    private String email;
    private String first_name;
    private String last_name;
    private String gender;
    private String birth_date;
    private String energy_level;
    private String ingestion_method;
    private String interests;
    private String status;
    private String my_story;
    private String image_urls;
    private String url;
    private boolean verified;
    private String latitude;
    private String longitude;
    private int unread_hitheres;
    private int unread_conversations;
    private int unread_count;

    // local only
    private String session;
    private String facebookId;
    private String fb_token;
    private String genderFilter = "";

    public long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirth_date() {
        return birth_date;
    }

    public void setBirth_date(String birth_date) {
        this.birth_date = birth_date;
    }

    public String getEnergy_level() {
        return energy_level;
    }

    public void setEnergy_level(String energy_level) {
        this.energy_level = energy_level;
    }

    public String getIngestion_method() {
        return ingestion_method;
    }

    public void setIngestion_method(String ingestion_method) {
        this.ingestion_method = ingestion_method;
    }

    public String getInterests() {
        return interests;
    }

    public void setInterests(String interests) {
        this.interests = interests;
    }

    /**
     * The comma-joined interests one by one; empty when there are none.
     */
    public String[] getInterestList() {
        if (TextUtils.isEmpty(interests)) {
            return new String[0];
        }
        List<String> list = new ArrayList<>();
        for (String interest : interests.split(",")) {
            if (!interest.trim().isEmpty()) {
                list.add(interest.trim());
            }
        }
        return list.toArray(new String[list.size()]);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMy_story() {
        return my_story;
    }

    public void setMy_story(String my_story) {
        this.my_story = my_story;
    }

    /**
     * The space-joined picture URLs one by one, in order; null when there are none.
     */
    public String[] getImageUrls() {
        if (image_urls == null || image_urls.trim().isEmpty()) {
            return null;
        }
        return image_urls.trim().split("\\s+");
    }

    public void setImage_urls(String image_urls) {
        this.image_urls = image_urls;
    }

    public boolean hasImages() {
        String[] urls = getImageUrls();
        return urls != null && !urls[0].contains(NO_PICTURE);
    }

    public boolean hasVideo() {
        String[] urls = getImageUrls();
        return urls != null && urls[0].endsWith(VIDEO_MARKER);
    }

    /**
     * The user's first picture (the one after the video marker when there is a video).
     */
    public String getUrl() {
        String[] urls = getImageUrls();
        if (urls != null) {
            for (String u : urls) {
                if (!u.endsWith(VIDEO_MARKER)) {
                    return u;
                }
            }
        }
        return url;
    }

    public void loadImage(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        String path = getUrl();
        if (TextUtils.isEmpty(path)) {
            Picasso.with(ApplicationData.getAppContext()).load(R.drawable.ic_contact_picture).fit().centerCrop().into(imageView);
        } else {
            Picasso.with(ApplicationData.getAppContext()).load(path)
                    .placeholder(R.drawable.ic_contact_picture).fit().centerCrop().into(imageView);
        }
    }

    public boolean getVerified() {
        return verified;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public int getUnread_hitheres() {
        return unread_hitheres;
    }

    public int getUnread_conversations() {
        return unread_conversations;
    }

    public int getUnreadCount() {
        return unread_count;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getFb_token() {
        return fb_token;
    }

    public void setFb_token(String fb_token) {
        this.fb_token = fb_token;
    }

    public String getGenderFilter() {
        return genderFilter;
    }

    public void setGenderFilter(String genderFilter) {
        this.genderFilter = genderFilter;
    }

    /**
     * A card can be shown: the user has a name and a picture.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(first_name) && hasImages();
    }

    /**
     * Miles between the two users' plain coordinates. Throws NumberFormatException or
     * NullPointerException when either has none; callers catch them.
     */
    public double distanceTo(User other) {
        float[] result = new float[1];
        Location.distanceBetween(Double.parseDouble(latitude), Double.parseDouble(longitude),
                Double.parseDouble(other.latitude), Double.parseDouble(other.longitude), result);
        return result[0] / METERS_PER_MILE;
    }

    /**
     * The address the Geocoder gives for the user's coordinates. When it gives none (no address
     * there, or no network), an address of the coordinates alone, with no place names.
     */
    public Address getAddress() {
        try {
            Geocoder geocoder = new Geocoder(ApplicationData.getAppContext());
            List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(latitude),
                    Double.parseDouble(longitude), 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Address address = new Address(Locale.getDefault());
        address.setLatitude(Double.parseDouble(latitude));
        address.setLongitude(Double.parseDouble(longitude));
        return address;
    }

    /**
     * The ways of consuming both users share, comma-joined; "All good" on one side shares the
     * other's. Empty when they share none.
     */
    public String getSimilarIngestionMethod(Context context, User other) {
        if (TextUtils.isEmpty(ingestion_method) || TextUtils.isEmpty(other.ingestion_method)) {
            return "";
        }
        String allGood = context.getString(R.string.all_good);
        if (ingestion_method.equalsIgnoreCase(allGood)) {
            return other.ingestion_method;
        }
        if (other.ingestion_method.equalsIgnoreCase(allGood)) {
            return ingestion_method;
        }
        List<String> similar = new ArrayList<>();
        for (String mine : ingestion_method.split(",")) {
            for (String theirs : other.ingestion_method.split(",")) {
                if (mine.trim().equalsIgnoreCase(theirs.trim())) {
                    similar.add(mine.trim());
                }
            }
        }
        return TextUtils.join(", ", similar);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && ((User) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
