// Stand-in for baoyz's SwipeMenuListView library (not served by any registry here): fills the
// swipe menu of a row; SwipeMenuListView calls it once per row view, with the row's view type.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
