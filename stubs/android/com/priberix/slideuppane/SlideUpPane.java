// Stand-in for the priberix SlideUpPane library (not served by any registry here; its R.java is in
// src/main/java): a FrameLayout pane laid out over the bottom of the screen that slides up and down
// between "stops". A stop is the fraction of the pane's height that shows: 0 (closed) shows only the
// header, 1 shows the whole pane, setIntermediateStops adds stops in between. The header is the
// pane's first child, or, when the pane's only child is a vertical LinearLayout, that layout's
// first child. Slides animate translationY with an ObjectAnimator that reports to the listener set
// by setAnimatorListener; a vertical drag moves the pane and releases it to the nearest stop.
package com.priberix.slideuppane;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Arrays;

public class SlideUpPane extends FrameLayout {

    private static final float CLOSED = 0f;
    private static final float OPEN = 1f;
    private static final long DURATION = 250;

    private final int mTouchSlop;
    private float[] mIntermediateStops = new float[0];
    private float mCurrentStop = CLOSED;
    private Animator.AnimatorListener mListener;
    private ObjectAnimator mAnimator;

    private boolean mDragging;
    private float mDownX, mDownY;
    private float mStartTranslation;

    public SlideUpPane(Context context) {
        this(context, null);
    }

    public SlideUpPane(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideUpPane(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Fractions (between 0 and 1, exclusive) of the pane's height at which it may rest. */
    public void setIntermediateStops(float[] stops) {
        float[] kept = new float[stops == null ? 0 : stops.length];
        int n = 0;
        for (int i = 0; i < kept.length; i++) {
            if (stops[i] > CLOSED && stops[i] < OPEN) {
                kept[n++] = stops[i];
            }
        }
        mIntermediateStops = Arrays.copyOf(kept, n);
        Arrays.sort(mIntermediateStops);
    }

    public void setAnimatorListener(Animator.AnimatorListener listener) {
        mListener = listener;
    }

    /** The stop the pane rests at, or is sliding to: 0, an intermediate stop, or 1. */
    public float getCurrentStop() {
        return mCurrentStop;
    }

    /** True while the pane rests at, or is sliding to, its closed stop. */
    public boolean isClosed() {
        return mCurrentStop == CLOSED;
    }

    public void slideClosed() {
        slideTo(CLOSED);
    }

    public void slideToFirstStop() {
        slideTo(mIntermediateStops.length > 0 ? mIntermediateStops[0] : OPEN);
    }

    private void slideTo(float stop) {
        mCurrentStop = stop;
        if (mAnimator != null) {
            mAnimator.removeAllListeners();
            mAnimator.cancel();
        }
        mAnimator = ObjectAnimator.ofFloat(this, "translationY", offsetFor(stop));
        // Not laid out yet: no visible slide, onLayout puts the pane in place.
        mAnimator.setDuration(getHeight() == 0 ? 0 : DURATION);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setTranslationY(offsetFor(mCurrentStop));  // in case the size changed meanwhile
            }
        });
        if (mListener != null) {
            mAnimator.addListener(mListener);
        }
        mAnimator.start();
    }

    /** translationY at which the given stop's share of the pane shows above the pane's bottom. */
    private float offsetFor(float stop) {
        int height = getHeight();
        float shown = Math.max(headerHeight(), stop * height);
        return Math.max(0f, height - shown);
    }

    /** Height from the pane's top to the bottom of its header. */
    private int headerHeight() {
        ViewGroup group = this;
        while (group.getChildCount() == 1 && group.getChildAt(0) instanceof LinearLayout
                && ((LinearLayout) group.getChildAt(0)).getOrientation() == LinearLayout.VERTICAL) {
            group = (ViewGroup) group.getChildAt(0);
        }
        if (group.getChildCount() == 0) {
            return 0;
        }
        View header = group.getChildAt(0);
        int bottom = header.getBottom();
        for (View p = (View) header.getParent(); p != this; p = (View) p.getParent()) {
            bottom += p.getTop();
        }
        return Math.min(bottom, getHeight());
    }

    private float nearestStop() {
        float best = CLOSED;
        float bestDistance = Float.MAX_VALUE;
        float[] stops = Arrays.copyOf(mIntermediateStops, mIntermediateStops.length + 2);
        stops[stops.length - 2] = CLOSED;
        stops[stops.length - 1] = OPEN;
        for (float stop : stops) {
            float distance = Math.abs(offsetFor(stop) - getTranslationY());
            if (distance < bestDistance) {
                best = stop;
                bestDistance = distance;
            }
        }
        return best;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mDragging && (mAnimator == null || !mAnimator.isRunning())) {
            setTranslationY(offsetFor(mCurrentStop));
        }
    }

    // ---- dragging ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return startDragIfVertical(ev);  // takes the gesture from the touched child
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging || startDragIfVertical(ev)) {
                    float max = offsetFor(CLOSED);
                    float y = mStartTranslation + ev.getRawY() - mDownY;
                    setTranslationY(Math.max(0f, Math.min(max, y)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    slideTo(nearestStop());
                }
                break;
        }
        return true;  // the pane takes its touches; they do not fall through to the screen below
    }

    private void startTouch(MotionEvent ev) {
        mDownX = ev.getRawX();
        mDownY = ev.getRawY();
        mDragging = false;
    }

    private boolean startDragIfVertical(MotionEvent ev) {
        if (mDragging) {
            return true;
        }
        float dy = ev.getRawY() - mDownY;
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(ev.getRawX() - mDownX)
                || canChildScroll(this, ev.getX(), ev.getY(), dy < 0 ? 1 : -1)) {
            return false;
        }
        mDragging = true;
        if (mAnimator != null) {
            mAnimator.removeAllListeners();
            mAnimator.cancel();
        }
        mStartTranslation = getTranslationY();
        mDownY = ev.getRawY();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    /** Whether a view under (x, y) can itself scroll in the drag's direction (it then gets the drag). */
    private static boolean canChildScroll(View view, float x, float y, int direction) {
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            float cx = x + group.getScrollX() - child.getLeft() - child.getTranslationX();
            float cy = y + group.getScrollY() - child.getTop() - child.getTranslationY();
            if (child.getVisibility() == VISIBLE && cx >= 0 && cy >= 0
                    && cx < child.getWidth() && cy < child.getHeight()
                    && (child.canScrollVertically(direction) || canChildScroll(child, cx, cy, direction))) {
                return true;
            }
        }
        return false;
    }
}
