/*
 * Fills the contents of Google Maps marker info windows: the map keeps its default frame, and one
 * inflated layout shows the marker's title and an image loaded with Picasso from the marker's
 * snippet. The same view is refilled and returned for every marker.
 */
package com.solrelix.highthere.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.solrelix.highthere.R;
import com.solrelix.highthere.utils.ApplicationData;
import com.squareup.picasso.Picasso;

public class HopperInfoWindow implements GoogleMap.InfoWindowAdapter {

    private Context mContext;
    private final View myContentsView;

    public HopperInfoWindow(Context _context) {
        mContext = _context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once in the constructor, so every marker shares this single view.
        myContentsView = inflater.inflate(R.layout.hopper_info_window_layout, null);
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        // Returning null tells the map to draw its default window frame and ask getInfoContents
        // for the inside.
        return null;
    }

    @Override
    public View getInfoContents(final Marker marker) {

        TextView tvTitle = ((TextView)myContentsView.findViewById(R.id.title));
        tvTitle.setText(marker.getTitle());

        ImageView imageView = ((ImageView)myContentsView.findViewById(R.id.imageView));
        // The marker's snippet is used as the image path or URL, not as display text.
        loadImage(imageView, marker.getSnippet());

        return myContentsView;
    }

    public void loadImage(ImageView imageView, String imagePath) {
        //here we set picture to our ImageView
        if (imageView != null){
            try {
                // Uses the application context; the contact picture shows while loading, and the
                // image is scaled to fill the view and cropped to centre.
                Picasso.with(ApplicationData.getAppContext()).load(imagePath).placeholder(R.drawable.ic_contact_picture).fit().centerCrop().into(imageView);
            }catch (IllegalArgumentException ex){
                // If Picasso rejects the path with IllegalArgumentException, the default contact
                // picture is loaded instead.
                Picasso.with(ApplicationData.getAppContext()).load(R.drawable.ic_contact_picture).fit().centerCrop().into(imageView);
            }

        }
    }
}
