// Stand-in for baoyz's SwipeMenuListView library (not served by any registry here): the menu of
// one row, as filled by a SwipeMenuCreator for the row's adapter view type.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    private final int mViewType;
    private final List<SwipeMenuItem> mItems = new ArrayList<>();

    SwipeMenu(int viewType) {
        mViewType = viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    /** The adapter view type of the row this menu belongs to. */
    public int getViewType() {
        return mViewType;
    }

    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
