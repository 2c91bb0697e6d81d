/*
 * Builds one pager page per image path. It picks a video fragment for the placeholder path and a
 * picture fragment for any other path. Each page gets its index, the page total, its path, the
 * user id and the auto-play flag as arguments. setImages must be called before the pager asks for
 * getCount or getItem, since both read the array directly.
 */
package com.solrelix.highthere.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.solrelix.highthere.fragments.ProfilePictureFragment;
import com.solrelix.highthere.fragments.ProfileVideoFragment;

public class PicturePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Stays null until setImages is called.
     */
    private String[] mImagePath;
    private int mUserID;
    private boolean mAutoPlay;

    public PicturePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // A placeholder image path marks a profile video instead of a picture.
        if (mImagePath[position].equals("http://assets.example/video-profile.jpg")) {
            fragment = new ProfileVideoFragment();
        } else {
            fragment = new ProfilePictureFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("page", position);
        bundle.putInt("page_total", mImagePath.length);
        bundle.putString("image", mImagePath[position]);
        bundle.putInt("userId", mUserID);
        bundle.putBoolean("autoPlay", mAutoPlay);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Every page is reported at position 0, whatever object is passed.
     */
    @Override
    public int getItemPosition(Object object) {
        return 0;
    }


    @Override
    public int getCount() {
        return mImagePath.length;
    }

    public void setImages(String[] imagePath) {
        this.mImagePath = imagePath;
    }

    public void setUser(int user_id) {
        mUserID = user_id;
    }

    public void setAutoPlay(boolean _isPlay) {
        this.mAutoPlay = _isPlay;
    }

}
