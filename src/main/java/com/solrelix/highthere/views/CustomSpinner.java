package com.solrelix.highthere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.solrelix.highthere.listeners.OnSpinnerStateChangedListener;

/**
 * Spinner that tells a listener when its dropdown opens and when it closes again.
 */
public class CustomSpinner extends Spinner {

    private OnSpinnerStateChangedListener mListener;

    /**
     * True between performClick opening the dropdown and the window getting focus back.
     */
    private boolean mOpened = false;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSpinnerStateChangedListener(OnSpinnerStateChangedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        // A click shows the dropdown (or dialog) popup.
        mOpened = true;
        if (mListener != null) {
            mListener.onSpinnerOpened();
        }
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // The popup takes the window focus while open, so focus coming back means it was
        // dismissed, whether by a selection or by a tap outside.
        if (mOpened && hasWindowFocus) {
            mOpened = false;
            if (mListener != null) {
                mListener.onSpinnerClosed();
            }
        }
    }
}
