// Stand-in for baoyz's SwipeMenuListView library (not served by any registry here): a ListView
// that wraps each adapter row in a horizontal layout [row | menu]. The menu, built by the
// SwipeMenuCreator for the row's view type, sits past the right edge; a horizontal drag scrolls
// the row to reveal it, release settles open or closed, a tap on a menu button calls the
// OnMenuItemClickListener and closes the row (unless the listener returns true).
package com.baoyz.swipemenulistview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * Menus open only from the right edge in this stub; the library also offers a left-side direction
 * through setSwipeDirection.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Returns true to keep the menu open. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private static final int STATE_NONE = 0;
    private static final int STATE_SWIPING = 1;
    private static final int STATE_SCROLLING = 2;
    /** The touch closed another open row: the rest of the gesture is swallowed. */
    private static final int STATE_SWALLOW = 3;

    private final int mTouchSlop;
    private SwipeMenuCreator mMenuCreator;
    private int mMenuGeneration;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;

    private int mTouchState;
    private float mDownX, mDownY;
    private int mStartScroll;
    private SwipeRow mTouchRow;
    private SwipeRow mOpenRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mOpenRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
        mMenuGeneration++;  // rows already built get their menu rebuilt on their next getView
        invalidateViews();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    // ---- touch ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
            if (mTouchState == STATE_SWALLOW) {
                return true;
            }
        } else if (action == MotionEvent.ACTION_MOVE && checkSwipeStart(ev)) {
            return true;  // takes the gesture from the touched child (it gets a CANCEL)
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        boolean ends = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (mTouchState == STATE_SWALLOW) {
            if (ends) {
                mTouchState = STATE_NONE;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            checkSwipeStart(ev);
        }
        if (mTouchState == STATE_SWIPING) {
            int menuWidth = mTouchRow.getMenuWidth();
            int scroll = mStartScroll - (int) (ev.getX() - mDownX);
            mTouchRow.scrollTo(Math.max(0, Math.min(menuWidth, scroll)), 0);
            if (ends) {
                mTouchState = STATE_NONE;
                smoothScroll(mTouchRow, mTouchRow.getScrollX() > menuWidth / 2 ? menuWidth : 0);
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeEnd(mTouchRow.mPosition);
                }
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mTouchState = STATE_NONE;
        int position = pointToPosition((int) mDownX, (int) mDownY);
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        mTouchRow = child instanceof SwipeRow ? (SwipeRow) child : null;
        mStartScroll = mTouchRow != null ? mTouchRow.getScrollX() : 0;
        // A touch anywhere but on the open row's menu buttons closes that row.
        if (mOpenRow != null && (mOpenRow != mTouchRow
                || mDownX - mOpenRow.getLeft() < mOpenRow.getWidth() - mOpenRow.getScrollX())) {
            smoothScroll(mOpenRow, 0);
            mTouchState = STATE_SWALLOW;
        }
    }

    /** Decides, once the finger has moved past the slop, between a row swipe and a list scroll. */
    private boolean checkSwipeStart(MotionEvent ev) {
        if (mTouchState != STATE_NONE || mTouchRow == null || mTouchRow.getMenuWidth() == 0) {
            return false;
        }
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        if (dy > mTouchSlop && dy >= dx) {
            mTouchState = STATE_SCROLLING;
        } else if (dx > mTouchSlop && dx > dy) {
            mTouchState = STATE_SWIPING;
            mDownX = ev.getX();
            mStartScroll = mTouchRow.getScrollX();
            // Ends the list's own press / long-press / scroll tracking of this gesture.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (mOnSwipeListener != null) {
                mOnSwipeListener.onSwipeStart(mTouchRow.mPosition);
            }
            return true;
        }
        return false;
    }

    private void smoothScroll(SwipeRow row, int scrollX) {
        // Opening and closing here always use a fixed 200 ms animation. The stub gives no way to
        // set the open and close interpolators that the library accepts.
        ObjectAnimator.ofInt(row, "scrollX", scrollX).setDuration(200).start();
        if (scrollX > 0) {
            mOpenRow = row;
        } else if (mOpenRow == row) {
            mOpenRow = null;
        }
    }

    private void onMenuButtonClick(SwipeRow row, int index) {
        boolean keepOpen = mOnMenuItemClickListener != null
                && mOnMenuItemClickListener.onMenuItemClick(row.mPosition, row.mMenu, index);
        if (!keepOpen) {
            smoothScroll(row, 0);
        }
    }

    // ---- rows ----

    /** [adapter row | menu buttons]: the row fills the width, the menu lies beyond the right edge. */
    private class SwipeRow extends LinearLayout {
        final View mContent;
        SwipeMenu mMenu;
        LinearLayout mMenuView;
        int mGeneration;
        int mPosition;

        SwipeRow(View content, int viewType) {
            super(SwipeMenuListView.this.getContext());
            setOrientation(HORIZONTAL);
            setBaselineAligned(false);
            mContent = content;
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            int height = lp != null && lp.height > 0 ? lp.height : LayoutParams.WRAP_CONTENT;
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            setMenu(viewType);
        }

        void setMenu(final int viewType) {
            if (mMenuView != null) {
                removeView(mMenuView);
            }
            mMenu = new SwipeMenu(viewType);
            if (mMenuCreator != null) {
                mMenuCreator.create(mMenu);
            }
            mGeneration = mMenuGeneration;
            mMenuView = new LinearLayout(getContext());
            mMenuView.setOrientation(HORIZONTAL);
            List<SwipeMenuItem> items = mMenu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                View button = items.get(i).createView();
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuButtonClick(SwipeRow.this, index);
                    }
                });
                mMenuView.addView(button);
            }
            addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }

        /** The row takes the full width; the menu gets its own full width beyond it, as high as the row. */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(mContent.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        int getMenuWidth() {
            return mMenuView.getWidth();
        }

        /** Selection colours set on the row by the app go to the wrapped row, which covers this one. */
        @Override
        public void setBackgroundColor(int color) {
            mContent.setBackgroundColor(color);
        }
    }

    /** Hands the list SwipeRows around the wrapped adapter's views; everything else is delegated. */
    private class MenuAdapter implements WrapperListAdapter, Filterable {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : null;
            int viewType = mAdapter.getItemViewType(position);
            View content = mAdapter.getView(position, row != null ? row.mContent : null, parent);
            if (row == null || row.mContent != content) {
                if (content.getParent() instanceof ViewGroup) {
                    ((ViewGroup) content.getParent()).removeView(content);
                }
                row = new SwipeRow(content, viewType);
            } else if (row.mMenu.getViewType() != viewType || row.mGeneration != mMenuGeneration) {
                row.setMenu(viewType);
            }
            row.mPosition = position;
            if (row.getScrollX() != 0) {
                row.scrollTo(0, 0);
            }
            if (mOpenRow == row) {
                mOpenRow = null;
            }
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public Filter getFilter() {
            return mAdapter instanceof Filterable ? ((Filterable) mAdapter).getFilter() : null;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
