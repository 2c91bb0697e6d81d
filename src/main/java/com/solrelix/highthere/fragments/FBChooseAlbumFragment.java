/*
 * Loads the current user's Facebook albums and shows them in a list; tapping an album opens
 * FBChoosePictureFragment for it. onResume requests the albums with the user's Facebook token only
 * while no adapter exists, and later resumes reattach the cached adapter to the new list.
 * parseAlbums turns the response's data array into FBAlbum items, or finishes the activity with
 * RESULT_CANCELED when data is null or empty. onItemClick passes the album id as an argument and
 * swaps the new fragment into the container.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.adapters.FacebookAlbumChooserAdapter;
import com.solrelix.highthere.api.FacebookClient;
import com.solrelix.highthere.model.FBAlbum;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.UserHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

/**
 * Shows a list of Facebook albums
 */
public class FBChooseAlbumFragment extends Fragment implements AdapterView.OnItemClickListener {

    ListView mListView;

    FacebookAlbumChooserAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.facebook_album_chooser, null);

        mListView = (ListView) v.findViewById(R.id.album_list);
        mListView.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is null only until the first response is parsed; after returning from the
        // picture list the view is rebuilt, so the cached adapter is attached again without a new
        // request.
        if (null == mAdapter) {

            User user = UserHelper.getCurrentUser();
            FacebookClient.getClient().getAlbums(user.getFb_token(),
                    new BaseCallback() {

                @Override
                public void success(JsonElement e, Response r) {
                    Log.d("FACEBOOK", "ALBUM " + e.toString());
                    // The answer can arrive after the user has left the screen.
                    if (isAdded()) {
                        // parseAlbums uses getActivity, which is only valid while the fragment is
                        // attached.
                        parseAlbums(e);
                    }
                }
            });
        } else {
            mListView.setAdapter(mAdapter);
        }
    }

    private void parseAlbums(JsonElement json) {

        // A JSON null data field ends the screen as cancelled and returns before any parsing.
        if (json.getAsJsonObject().get("data").isJsonNull()) {

            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
            return;
        }

        JsonArray ja = json.getAsJsonObject().get("data").getAsJsonArray();

        // This branch does not return, so the loop below runs zero times and an empty adapter is
        // set while the activity finishes.
        if (ja.size() == 0) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }

        List<FBAlbum> albums = new ArrayList<FBAlbum>();
        for (int i = 0; i < ja.size(); i++) {
            FBAlbum album = FBAlbum.parseAlbum(ja.get(i).getAsJsonObject());
            albums.add(album);
        }

        // Keeping the adapter in a field is what lets onResume and onItemClick reuse the loaded
        // albums.
        mAdapter = new FacebookAlbumChooserAdapter(getActivity(), R.layout.facebook_album_item, albums);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        FBAlbum album = mAdapter.getItem(position);

        FBChoosePictureFragment fb = new FBChoosePictureFragment();

        Bundle args = new Bundle();
        // The album id is the only state handed over; the picture fragment reads it in its
        // setArguments override.
        args.putString(FBChoosePictureFragment.ARG_ALBUM_ID, album.getId());

        fb.setArguments(args);

        // Adding to the back stack lets Back return to this album list instead of leaving the
        // activity.
        getFragmentManager().beginTransaction().replace(
                R.id.container, fb).addToBackStack("").commit();

    }
}
