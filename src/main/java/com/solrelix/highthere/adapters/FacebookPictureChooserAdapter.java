/*
 * Shows Facebook pictures as a grid of square thumbnails, building each cell as a bare ImageView
 * in code and loading its thumb url with Picasso.
 */
package com.solrelix.highthere.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.solrelix.highthere.model.FBPicture;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FacebookPictureChooserAdapter extends ArrayAdapter<FBPicture> {

    private List<FBPicture> mImages;
    /**
     * Cell width and height in pixels, since AbsListView.LayoutParams takes raw pixel sizes.
     */
    private static final int IMAGE_SIZE = 200;

    public FacebookPictureChooserAdapter(Context context, int resource, List<FBPicture> images) {
        super(context, resource);
        this.mImages = images;
    }

    @Override
    public int getCount() {
        return mImages == null ? 0 : mImages.size();
    }

    @Override
    public FBPicture getItem(int position) {
        return mImages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FBPicture pic = mImages.get(position);

        ImageView iv;
        // A reused view is cast straight to ImageView, which holds because this adapter only ever
        // returns the ImageView built here.
        if (convertView == null) {
            iv = new ImageView(getContext());
            iv.setLayoutParams(new AbsListView.LayoutParams(IMAGE_SIZE, IMAGE_SIZE));
            iv.setPadding(5, 5, 5, 5);
        } else {
            iv = (ImageView) convertView;
        }

        // fit and centerCrop scale the thumb to fill the padded cell, and Picasso replaces any
        // load still pending on a reused view.
        Picasso.with(getContext()).load(pic.getThumb()).fit().centerCrop().into(iv);

        return iv;
    }
}
