package com.solrelix.highthere.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.solrelix.highthere.R;
import com.solrelix.highthere.fragments.CreateAccountFragment;
import com.solrelix.highthere.fragments.TakePicutureFragment;

/**
 * Hosts the sign-up form (CreateAccountFragment) in R.id.container. After the account is created
 * the form replaces itself with TakePicutureFragment (tag TAKE_PICTURE_FRAG), which asks for
 * permissions through this activity, so their results are forwarded to it here.
 */
public class CreateAccountActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        // After a configuration change the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new CreateAccountFragment(), "CreateAccountFragment")
                    .commit();
        }
    }

    /**
     * The picture fragment requests camera, audio and storage permissions with
     * ActivityCompat.requestPermissions on this activity, so the results arrive here only.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        TakePicutureFragment takePicutureFragment = getTakePictureFragment();
        if (takePicutureFragment != null) {
            takePicutureFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Results of activities the fragments started themselves (camera, gallery, video) reach them
     * through super (with the fragment's index in the request code). A material video capture
     * result started on the activity itself arrives with the bare code, so it is passed on by
     * hand, as LoginActivity does.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == TakePicutureFragment.REQUEST_MATERIAL_VIDEO_CAPTURE) {
            TakePicutureFragment takePicutureFragment = getTakePictureFragment();
            if (takePicutureFragment != null) {
                takePicutureFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The picture fragment while it is attached and not being removed, else null.
     */
    private TakePicutureFragment getTakePictureFragment() {
        TakePicutureFragment takePicutureFragment =
                (TakePicutureFragment) getSupportFragmentManager().findFragmentByTag(TakePicutureFragment.TAG);
        if (takePicutureFragment != null && !takePicutureFragment.isDetached() && !takePicutureFragment.isRemoving()) {
            return takePicutureFragment;
        }
        return null;
    }
}
