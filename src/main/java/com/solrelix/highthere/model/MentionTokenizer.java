/*
 * Tells a MultiAutoCompleteTextView where an @-mention token starts and ends, and turns the picked
 * completion into coloured mention text. findTokenStart and findTokenEnd bound the word after the
 * nearest '@' before the cursor, up to the next space. terminateToken wraps the replacement in a
 * MentionSpan carrying a MentionModel and appends one space.
 */
package com.solrelix.highthere.model;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.MultiAutoCompleteTextView;

public class MentionTokenizer implements MultiAutoCompleteTextView.Tokenizer {


    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        // Walks back to just after the nearest '@', then past any run of '@'. For "hi @bo" with
        // the cursor at 6 the start is 4. For "hi bo" no '@' is found and the cursor itself is
        // returned, giving an empty token.
        int i = cursor;
        while (i > 0 && text.charAt(i - 1) != '@')
            i--;
        while (i < cursor && text.charAt(i) == '@')
            i++;
        //no '@' in front of the token: nothing to complete
        if (i < 1 || text.charAt(i - 1) != '@')
            i = cursor;
        return i;
    }

    public int findTokenEnd(CharSequence text, int cursor)
    {
        int i = cursor;
        int len = text.length();
        // Stops at the first space after the cursor, or at the end of the text.
        while(i < len) {
            if(text.charAt(i)==' ') {
                return i;
            }else {
                i++;
            }
        }
        return len;
    }

    public CharSequence terminateToken(CharSequence text)
    {
        int i = text.length();
        while(i > 0 && text.charAt(i - 1) == ' ')
        {
            i--;
        }
        if(i > 0 && text.charAt(i - 1) == ' ')
        {
            return text;
        } else
        {
            CharSequence rt = enterExpression(text);
            if(rt instanceof Spanned) {
                // Concatenating with " " yields a plain String, so the span is copied onto the new
                // SpannableString over the original length only, leaving the trailing space
                // uncoloured.
                SpannableString sp = new SpannableString(rt + " ");
                TextUtils.copySpansFrom((Spanned) rt, 0, rt.length(), Object.class, sp, 0);
                return sp;
            }else {
                return rt + " ";
            }
        }
    }


    /**
     * Here is where we start converting the @-mention text into nice formatting
     */
    private CharSequence enterExpression(CharSequence rawMention) {

        CharSequence rt = null;
        try {
            rt = new SpannableStringBuilder(rawMention);
            MentionModel mention = new MentionModel(rawMention);
            MentionSpan span = new MentionSpan(mention);
            ((SpannableStringBuilder) rt).setSpan(span, 0, rt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            // On failure the replacement is empty, so terminateToken returns just a single space.
            Log.d("joint", "enterExpressionException:" + e.getMessage());
            rt = "";
        }
        return rt;
    }
}
