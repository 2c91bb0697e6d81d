package com.solrelix.highthere.activities;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.solrelix.highthere.R;
import com.solrelix.highthere.fragments.FBChooseAlbumFragment;
import com.solrelix.highthere.listeners.FBPictureListener;
import com.solrelix.highthere.model.FBPicture;

/**
 * Lets the user pick one of their Facebook pictures: the album list first, then (on an album tap,
 * done by FBChooseAlbumFragment itself) the album's pictures in R.id.container. The pick is
 * returned with RESULT_OK and EXTRA_FB_PIC, the FBPicture as Gson JSON; Back on the album list
 * returns RESULT_CANCELED.
 */
public class FBPictureChooserActivity extends BaseActivity implements FBPictureListener {

    public static final String EXTRA_FB_PIC = "EXTRA_FB_PIC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fb_picture_chooser);

        // After a configuration change the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new FBChooseAlbumFragment())
                    .commit();
        }
    }

    @Override
    public void onPictureSelected(FBPicture fbPicture) {
        Intent data = new Intent();
        data.putExtra(EXTRA_FB_PIC, new Gson().toJson(fbPicture));
        setResult(RESULT_OK, data);
        finish();
    }
}
