// Stand-in for baoyz's SwipeMenuListView library (not served by any registry here): one button of
// a row's swipe menu (background and icon resources, width in pixels).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SwipeMenuItem {

    private final Context mContext;
    private int mBackground;
    private int mIcon;
    private int mWidth;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    /** A drawable or color resource id. */
    public void setBackground(int resId) {
        mBackground = resId;
    }

    public void setIcon(int resId) {
        mIcon = resId;
    }

    /** Width in pixels; 0 (unset) wraps the icon. */
    public void setWidth(int width) {
        mWidth = width;
    }

    int getWidth() {
        return mWidth;
    }

    /** The button shown in the menu; as high as the row. */
    ImageView createView() {
        ImageView view = new ImageView(mContext);
        view.setScaleType(ImageView.ScaleType.CENTER);
        if (mBackground != 0) {
            ViewCompat.setBackground(view, ContextCompat.getDrawable(mContext, mBackground));
        }
        if (mIcon != 0) {
            view.setImageDrawable(ContextCompat.getDrawable(mContext, mIcon));
        }
        view.setLayoutParams(new ViewGroup.LayoutParams(
                mWidth > 0 ? mWidth : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }
}
