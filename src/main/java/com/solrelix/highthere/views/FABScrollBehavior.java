/*
 * Slides and fades a LinearLayout out of view when nested content scrolls down, and brings it back
 * when content scrolls up. CoordinatorLayout asks this behavior whether to follow a nested scroll,
 * and it accepts only vertical ones. Each vertical scroll step checks direction and current alpha
 * before it starts either animation. A shared animating flag, set at an animation's start and
 * cleared at its end, keeps a new animation from starting while one is already running.
 */
package com.solrelix.highthere.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

public class FABScrollBehavior extends CoordinatorLayout.Behavior<LinearLayout> {

    private static final String TAG = FABScrollBehavior.class.getSimpleName();

    /**
     * Set only by the animation listeners below, so it is true for the whole 500 ms run of a hide
     * or show.
     */
    private boolean animating = false;

    /**
     * The context-and-attributes constructor is the form CoordinatorLayout uses to create a
     * behavior named in a layout attribute.
     */
    public FABScrollBehavior(Context context, AttributeSet attrs) {
    }


    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency);
    }

    // React to scroll events
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, LinearLayout child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // A child that is INVISIBLE or GONE is left alone whatever the scroll.
        if(child.getVisibility() == View.VISIBLE) {
            // User scrolled down and the FAB is currently visible -> hide the FAB + summary
            if (dyConsumed > 0 && child.getAlpha() > 0) {
                if (!isAnimating()) {
                    hideView(child);
                }

            } else if (dyConsumed < 0 && child.getAlpha() < 1) {
                // User scrolled up and the FAB is currently not visible -> show the FAB + summary
                if (!isAnimating()) {
                    showView(child);
                }
            }
        }
    }
    // Ensure we react to vertical scrolling
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, LinearLayout child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        // Only an exact vertical-axis value is accepted, so a nested scroll that reports both axes
        // together is not followed.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    public void setAnimating(boolean animated) {
        animating = animated;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Moves the view down by its own height and fades it to alpha 0 over 500 ms, decelerating
     * toward the end.
     */
    private void hideView(View view) {
        view.animate().translationY(view.getHeight()).alpha(0).setDuration(500).setInterpolator(new DecelerateInterpolator(2)).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setAnimating(false);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                setAnimating(true);
            }
        });
    }

    /**
     * Returns the view to zero offset and full alpha over 500 ms, accelerating from the start.
     */
    private void showView(View view) {
        view.animate().translationY(0).alpha(1).setDuration(500).setInterpolator(new AccelerateInterpolator(2)).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                setAnimating(false);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                setAnimating(true);
            }
        });
    }
}
