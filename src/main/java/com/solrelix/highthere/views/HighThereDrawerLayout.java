/*
 * Drawer layout that also serves as the click listener for the drawer menu list. A tap on a menu
 * position is mapped to a navigation call on the hosting activity, and the drawer closes
 * afterwards.
 */
package com.solrelix.highthere.views;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrelix.highthere.activities.BaseHighThereFragmentActivity;

/**
 * HighThereDrawerLayout is a customized drawer layout made for the project. It handles clicks
 * on the drawer menu items and forwards them to the hosting activity.
 */

public class HighThereDrawerLayout extends DrawerLayout implements AdapterView.OnItemClickListener{


	public HighThereDrawerLayout(Context context) {
		super(context);
	}
	
	public HighThereDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);	
	}

    /**
     * Only this constructor runs init, so only a layout built this way starts locked closed.
     */
    public HighThereDrawerLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
        init();
	}

	
	private void init(){
       // Locked closed keeps the drawer shut and stops it opening by swipe.
       this.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //Query the activity:
        Context context = getContext();
        BaseHighThereFragmentActivity activity = null;
        // When the context is not that activity, nothing is dispatched, yet the drawers still
        // close below.
        if(context instanceof BaseHighThereFragmentActivity){
            activity = (BaseHighThereFragmentActivity) context;
        }
        if(activity != null)
            // Positions of the entries in the drawer menu
            switch(position){
                // Positions 1, 2, 4, 5, 6 and 13 map to screens or sign-out; any other position,
                // such as 3, shows a short toast.
                case 1:
                    activity.showMeetPeople(false);
                    break;
                case 2:
                    activity.showConnections();
                    break;
                case 4:
                    activity.showMyProfile();
                    break;
                case 5:
                    activity.showSettings();
                    break;
                case 6:
                    activity.showHopper();
                    break;
                case 13:
                    activity.signOut();
                    break;
                default:
                    Toast.makeText(activity,"Hey! this feature is not ready yet :)",Toast.LENGTH_SHORT).show();
            }
        // Runs for every tap, whether or not an activity was found.
        this.closeDrawers();
    }
}
