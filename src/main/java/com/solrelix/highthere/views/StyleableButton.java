package com.solrelix.highthere.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that applies a typeface chosen through XML attributes.
 */
public class StyleableButton extends Button {
    public StyleableButton(Context context) {
        // No attributes here, so the default typeface stays.
        super(context);
    }

    public StyleableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public StyleableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        Typeface typeface = StyleableTextUtil.getTypeFace(this, attrs);
        // Skipped in the layout editor preview and when no typeface resolves.
        if (typeface == null || isInEditMode()) return;

        super.setTypeface(typeface, typeface.getStyle());
    }
}
