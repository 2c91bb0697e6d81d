/*
 * Foreground-colour span marking an @-mention in text, optionally holding the MentionModel it
 * stands for plus settable connection id and colour strings.
 */
package com.solrelix.highthere.model;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

public class MentionSpan extends ForegroundColorSpan {
    public MentionModel mention;

    public MentionSpan(int color)
    {
        super(color);
    }

    //Default Color
    public MentionSpan()
    {
        // Shared default colour, also used by the MentionModel constructor.
        super(Color.parseColor("#006c3a"));
    }

    public MentionSpan(MentionModel _mention)
    {
        super(Color.parseColor("#006c3a"));
        mention = _mention;
    }
    //Customizable Color
    public MentionSpan(String colorHex)
    {
        // Color.parseColor throws IllegalArgumentException for a string it cannot read.
        super(Color.parseColor(colorHex));
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        // The colour is applied first, then underlining is switched off so the mention draws
        // without one.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }

    private String connectionId = "";
    private String colorHex = "";

    public void setColorHex(String colorHex)
    {
        this.colorHex = colorHex;
    }

    public void setConnectionId(String connectionId)
    {
        this.connectionId = connectionId;
    }

    public String getConnectionId()
    {
        return connectionId;
    }

    public MentionModel getMention() {
        return mention;
    }

}
