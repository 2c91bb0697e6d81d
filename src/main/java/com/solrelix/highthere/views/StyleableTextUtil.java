package com.solrelix.highthere.views;

import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.solrelix.highthere.R;

/**
 * Reads the typeface the Styleable* views are given in XML: app:typefaceName (a system font
 * family such as "sans-serif-light") combined with android:textStyle.
 */
public class StyleableTextUtil {

    private static final int[] TEXT_STYLE_ATTRS = {android.R.attr.textStyle};

    private StyleableTextUtil() {
    }

    /**
     * Returns null when there are no attributes or no typefaceName, so the view keeps its default
     * typeface.
     */
    public static Typeface getTypeFace(View view, AttributeSet attrs) {
        if (attrs == null) return null;

        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.StyleableText);
        String family = a.getString(R.styleable.StyleableText_typefaceName);
        a.recycle();
        if (family == null || family.length() == 0) return null;

        // textStyle is read the same way TextView reads it, so a value set through a style counts
        TypedArray style = view.getContext().obtainStyledAttributes(attrs, TEXT_STYLE_ATTRS);
        int textStyle = style.getInt(0, Typeface.NORMAL);
        style.recycle();

        return Typeface.create(family, textStyle);
    }
}
