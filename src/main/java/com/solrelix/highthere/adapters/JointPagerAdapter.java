package com.solrelix.highthere.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Pages of the daily joints screen (Latest, Trending, Following), in the order they are added,
 * with their tab titles.
 */
public class JointPagerAdapter extends BuddiesPagerAdapter {

    public JointPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    /**
     * The fragment added at this position.
     */
    public Fragment getFragment(int position) {
        return getItem(position);
    }
}
