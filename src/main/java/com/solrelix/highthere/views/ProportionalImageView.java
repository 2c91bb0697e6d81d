package com.solrelix.highthere.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that keeps its drawable's aspect ratio when it measures itself: one side comes from
 * the parent and the other from the ratio.
 */
public class ProportionalImageView extends ImageView {

    /**
     * Width from the parent, height from the ratio.
     */
    public static final int SCALE_FIT_WIDTH = 0;

    /**
     * Height from the parent, width from the ratio.
     */
    public static final int SCALE_FIT_HEIGHT = 1;

    private int mScaleMode = SCALE_FIT_WIDTH;

    public ProportionalImageView(Context context) {
        super(context);
    }

    public ProportionalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProportionalImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Chooses which side follows the parent: SCALE_FIT_WIDTH (0) or SCALE_FIT_HEIGHT (1).
     * Unknown values fall back to SCALE_FIT_WIDTH.
     */
    public void setScaleType(int scaleMode) {
        mScaleMode = scaleMode == SCALE_FIT_HEIGHT ? SCALE_FIT_HEIGHT : SCALE_FIT_WIDTH;
        // The view has the image's ratio, so it is filled; if the parent caps the other side the
        // image is cropped rather than stretched.
        setScaleType(ScaleType.CENTER_CROP);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        final float ratio = (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();

        // The side that follows the parent needs a size from it; without one ImageView measures.
        final int drivingSpec = mScaleMode == SCALE_FIT_HEIGHT ? heightMeasureSpec : widthMeasureSpec;
        if (MeasureSpec.getMode(drivingSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The other side takes the ratio, unless the parent fixes or caps it.
        if (mScaleMode == SCALE_FIT_HEIGHT) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int width = resolveSize(Math.round(height / ratio), widthMeasureSpec);
            setMeasuredDimension(width, height);
        } else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = resolveSize(Math.round(width * ratio), heightMeasureSpec);
            setMeasuredDimension(width, height);
        }
    }
}
