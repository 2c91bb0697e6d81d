/*
 * Supplies three pager pages and their titles. Positions 0 and 1 each get a new
 * ConnectionsListFragment, told its position through a "type" argument, and position 2 gets a
 * GlobalConnectionFragment. Titles come from the array given to the constructor, which setBadges
 * edits in place.
 */
package com.solrelix.highthere.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.solrelix.highthere.fragments.ConnectionsListFragment;
import com.solrelix.highthere.fragments.GlobalConnectionFragment;
import com.solrelix.highthere.model.Connection;

import java.util.List;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    int NumbOfTabs = 3;
    CharSequence mTitles[];
    private List<Connection> mConnections;

    public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[]) {
        super(fm);
        this.mTitles = mTitles;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // The position is stored as the fragment's "type" argument, so positions 0 and 1 share one
        // fragment class but know which page they are.
        if (position == 0 || position == 1 ) {
            Log.d("adapter","type: "+position);
            fragment = new ConnectionsListFragment();
            Bundle args = new Bundle();
            args.putInt("type", position);
            fragment.setArguments(args);

            return fragment;
        }
        else {
            return new GlobalConnectionFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    /**
     * Appends a space and badges[i] to each title in the caller's array, so later calls add to
     * earlier text. badges needs at least as many entries as there are titles.
     */
    public void setBadges(int[] badges) {
        for (int i = 0; i < mTitles.length; i++){
            mTitles[i] = mTitles[i].toString() + " " + badges[i];
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return NumbOfTabs;
    }

    public void setmConnections(List<Connection> mConnections) {
        this.mConnections = mConnections;
    }



}
