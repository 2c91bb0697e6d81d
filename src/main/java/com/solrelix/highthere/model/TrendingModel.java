/*
 * Holds a trending hashtag with its image address and shows that image in an ImageView through
 * Picasso. The app logo is shown whenever the image is marked missing or fails to load.
 */
package com.solrelix.highthere.model;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.utils.ApplicationData;
import com.squareup.picasso.Picasso;

public class TrendingModel {

    private long id = 0;
    public String hashtag;
    public String image_url;
    private int hashtag_count;

    public String getHashtag() {
        return hashtag;
    }

    /**
     * Any address containing "no-image" is reduced to exactly that marker, which loadImage checks
     * for. A null image_url throws.
     */
    public String getImgUrl() {
        if (!image_url.contains("no-image")) {
            return image_url;
        } else {
            return "no-image";
        }
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public void setImgUrl(String image_url) {
        this.image_url = image_url;
    }

    /**
     * A valid address loads with the logo as placeholder and error image, and the marker sets the
     * logo directly. Any other text leaves the view showing whatever it had before.
     */
    public void loadImage(ImageView imageView, String url) {
        if (imageView != null) {
            String imgUrl = this.getImgUrl();
            try {
                if (URLUtil.isValidUrl(imgUrl)) {
                    Picasso.with(ApplicationData.getAppContext()).load(imgUrl).placeholder(R.drawable.highthere_logo).fit().centerCrop().error(R.drawable.highthere_logo).into(imageView);
                } else if (imgUrl.equals("no-image")) {
                    Drawable dr = ContextCompat.getDrawable(imageView.getContext(), R.drawable.highthere_logo);
                    imageView.setImageDrawable(dr);
                }
            } catch (IllegalArgumentException ae) {
                Picasso.with(ApplicationData.getAppContext()).load(R.drawable.highthere_logo).fit().centerCrop().into(imageView);
            }
        }
    }

}
