/*
 * Supplies the profile editing pages to a ViewPager and reveals them one at a time: the pager
 * starts with a single page, and callers widen it with setPageCount up to four.
 */
package com.solrelix.highthere.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.solrelix.highthere.fragments.CreateProfileConsumePreferenceFragment;
import com.solrelix.highthere.fragments.CreateProfileEnergyLevelFragment;
import com.solrelix.highthere.fragments.CreateProfileInterestsFragment;
import com.solrelix.highthere.fragments.CreateProfileMyStoryFragment;

public class EditProfilePagerAdapter extends FragmentStatePagerAdapter {

    public static final int ENERGY_LEVEL_PAGE = 0;
    public static final int CONSUME_PREFERENCE_PAGE = 1;
    public static final int INTERESTS_PAGE = 2;
    public static final int MY_STORY_PAGE = 3;
    
    private final int MAX_PAGES = 4;

    /**
     * Starts at one, so only the energy level page is reachable until setPageCount raises the
     * count.
     */
    private int mPageCount = 1;

    public EditProfilePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * A new fragment is built on each call, and any position outside 0 to 3 gets the energy level
     * page.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position){
            case ENERGY_LEVEL_PAGE:
                fragment = new CreateProfileEnergyLevelFragment();
                break;
            case CONSUME_PREFERENCE_PAGE:
                fragment = new CreateProfileConsumePreferenceFragment();
                break;
            case INTERESTS_PAGE:
                fragment = new CreateProfileInterestsFragment();
                break;
            case MY_STORY_PAGE:
                fragment = new CreateProfileMyStoryFragment();
                break;
            default:
                fragment = new CreateProfileEnergyLevelFragment();
                break;
        }
        return fragment;
    }

    /**
     * Values below 1 or above MAX_PAGES are ignored and keep the current count.
     */
    public void setPageCount(int pages){
        if (pages > 0 && pages <= MAX_PAGES)
            this.mPageCount = pages;
    }

    @Override
    public int getCount() {
        return mPageCount;
    }


}
