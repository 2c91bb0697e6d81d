/*
 * Lists a user's Facebook albums, each row showing the title, a pluralized photo count and a cover
 * image that is fetched for the row through FacebookClient and loaded with Picasso.
 */
package com.solrelix.highthere.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.api.FacebookClient;
import com.solrelix.highthere.model.FBAlbum;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.UserHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.client.Response;

public class FacebookAlbumChooserAdapter extends ArrayAdapter<FBAlbum> {

    private List<FBAlbum> mAlbums;

    /**
     * The albums live in mAlbums rather than in ArrayAdapter's own storage, which stays empty, so
     * the count and item lookups are overridden.
     */
    public FacebookAlbumChooserAdapter(Context context, int resource, List<FBAlbum> albums) {
        super(context, resource);
        this.mAlbums = albums;
    }

    @Override
    public int getCount() {
        // A null album list shows no rows.
        return mAlbums == null ? 0 : mAlbums.size();
    }

    @Override
    public FBAlbum getItem(int position) {
        return mAlbums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout root's layout parameters are not applied.
            convertView = inflater.inflate(R.layout.facebook_album_item, null);
        }

        final FBAlbum album = getItem(position);
        final ImageView iv = (ImageView) convertView.findViewById(R.id.facebook_album_cover);

        final TextView title = (TextView) convertView.findViewById(R.id.album_title);
        title.setText(album.getName());

        // The plural form is chosen by the album's photo count, which is also formatted into the
        // string.
        String photoCountString = getContext().getResources().getQuantityString(R.plurals.photos, album.getCount(), album.getCount());
        TextView photoCount = (TextView) convertView.findViewById(R.id.album_item_count);
        photoCount.setText(photoCountString);

        // The current user's Facebook token authorizes the cover request.
        User user = UserHelper.getCurrentUser();
        // The cover URL is requested again each time a row is bound; the image loads into this
        // row's ImageView when the reply arrives, unless the row shows another album by then.
        iv.setTag(album.getId());
        FacebookClient.getClient().getAlbumCover(album.getId(), user.getFb_token(), false, new BaseCallback() {
            @Override
            public void success(JsonElement json, Response response) {
                // The reply must hold a data object with a url string; the url is stored on the
                // album even when the row now shows another one.
                String imageURl = json.getAsJsonObject().get("data").getAsJsonObject().get("url").getAsString();
                album.setImageUrl(imageURl);
                if (album.getId().equals(iv.getTag())) {
                    Picasso.with(FacebookAlbumChooserAdapter.this.getContext()).load(album.getImageUrl()).fit().centerCrop().into(iv);
                }
            }
        });

        return convertView;
    }
}
