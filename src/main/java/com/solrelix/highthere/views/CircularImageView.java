package com.solrelix.highthere.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image clipped to a circle. The circle is the largest one that fits
 * inside the padding, centred in the view.
 */
public class CircularImageView extends ImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * The image as ImageView would draw it (scale type, padding and all), drawn off screen and
     * then painted through a circle. Works for any drawable and without clipPath, which hardware
     * acceleration does not support on older releases.
     */
    private Bitmap mBitmap;
    private Canvas mBitmapCanvas;

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        if (getDrawable() == null || width == 0 || height == 0) return;

        if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mBitmapCanvas = new Canvas(mBitmap);
            mPaint.setShader(new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        mBitmap.eraseColor(Color.TRANSPARENT);
        super.onDraw(mBitmapCanvas);

        final int contentWidth = width - getPaddingLeft() - getPaddingRight();
        final int contentHeight = height - getPaddingTop() - getPaddingBottom();
        final float radius = Math.min(contentWidth, contentHeight) / 2f;
        if (radius <= 0) return;

        final float cx = getPaddingLeft() + contentWidth / 2f;
        final float cy = getPaddingTop() + contentHeight / 2f;
        canvas.drawCircle(cx, cy, radius, mPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The off-screen copy is rebuilt on the next draw.
        mBitmap = null;
        mBitmapCanvas = null;
        mPaint.setShader(null);
    }
}
