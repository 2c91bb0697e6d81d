/*
 * Loads the pictures of one Facebook album into a grid and hands the tapped picture to the host
 * activity. The album id arrives through setArguments, and onAttach requires the host to implement
 * FBPictureListener. onResume requests the pictures with the current user's Facebook token only
 * while no adapter exists, and the response is parsed into FBPicture items only while the fragment
 * is attached. A null data field shows a generic error toast instead. onItemClick passes the
 * chosen picture to the host through onPictureSelected.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.adapters.FacebookPictureChooserAdapter;
import com.solrelix.highthere.api.FacebookClient;
import com.solrelix.highthere.listeners.FBPictureListener;
import com.solrelix.highthere.model.FBPicture;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.UserHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

/**
 * A fragment to display a list of Facebook pictures 
 */
public class FBChoosePictureFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Bundle key under which the caller stores the album id.
     */
    public static final String ARG_ALBUM_ID = "ARG_ALBUM_ID";

    /**
     * Set in onAttach and cleared in onDetach, so it is valid only while the fragment is attached.
     */
    private FBPictureListener mCallback;

    private GridView mGrid;

    private String mAlbumId;

    private FacebookPictureChooserAdapter mAdapter;

    /**
     * Activity should implement callback to get the selected Picture
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (FBPictureListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FBPictureListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void setArguments(Bundle b) {
        super.setArguments(b);

        // The id is read as soon as the arguments are set; when the key is missing the default "0"
        // is used.
        mAlbumId = b.getString(ARG_ALBUM_ID, "0");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.facebook_photo_chooser, null);

        mGrid = (GridView) v.findViewById(R.id.images_grid);
        mGrid.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (null == mAdapter) {

            User user = UserHelper.getCurrentUser();
            FacebookClient.getClient().getPictures(mAlbumId, user.getFb_token(),
                    new BaseCallback() {

                @Override
                public void success(JsonElement json, Response response) {

                    // Responses arriving after the fragment is detached are dropped, since
                    // getActivity would no longer be usable.
                    if (isAdded()) {

                        // A JSON null data field leaves the grid empty and only shows a toast.
                        if (json.getAsJsonObject().get("data").isJsonNull()) {
                            Toast.makeText(getActivity(), R.string.error_msg_generic,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            parsePictures(json);
                        }
                    }
                }
            });

        }
    }

    private void parsePictures(JsonElement json) {

        // Each element of the data array is parsed into one FBPicture, in response order.
        JsonArray ja = json.getAsJsonObject().get("data").getAsJsonArray();

        List<FBPicture> pics = new ArrayList<FBPicture>();

        for (int i = 0; i < ja.size(); i++) {
            FBPicture pic = FBPicture.parseFBPicture(ja.get(i).getAsJsonObject());
            pics.add(pic);
        }

        // The picture adapter reuses the album item layout.
        mAdapter = new FacebookPictureChooserAdapter(getActivity(), R.layout.facebook_album_item, pics);
        mGrid.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        FBPicture pic = mAdapter.getItem(position);

        // The fragment does nothing else with the selection; the host decides what happens next.
        mCallback.onPictureSelected(pic);
    }
}
