/*
 * Binds one post (a JointModel) to a list row and turns taps on the row into DailyJointListener
 * calls. bindTextHolder stores the post and context, rebuilds the overflow PopupMenu, and fills in
 * the name, picture, body, time and badge. It then runs linkifyIt and the three set...Color
 * methods that style the like, comment and subscribe controls. onClick dispatches by view id and
 * reads mJoint, mContext and menu, so it relies on state left by the last bind. Detail mode,
 * switched on by setOnDetailStyle, shows the divider and likes counter, allows 25 message lines
 * and makes linkifyIt add real links, so it should be set before binding.
 */
package com.solrelix.highthere.views;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.JointSearchActivity;
import com.solrelix.highthere.listeners.DailyJointListener;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.MentionSpan;
import com.solrelix.highthere.utils.JointHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JointViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Width in pixels, cached by getScreenWidth and shared by every holder; 0 means not yet
     * measured.
     */
    public static int screenWidth = 0;

    public CircularImageView opProfilePic;
    public TextView opNameTextView;
    public TextView jointTime;

    public ImageView verifiedBadge;

    public TextView mesageTextView;
    public StyleableTextView likesCounter;

    public StyleableTextView budsTV;
    public StyleableTextView hitsTV;
    public StyleableTextView subscribeTV;
    public StyleableTextView moreTV;
    public View divider;

    /**
     * Receiver of all row actions; when null, onClick and popup item clicks do nothing.
     */
    DailyJointListener mDailyJointListener;
    private boolean isDetail = false;

    public View header;
    private Context mContext;
    public JointModel mJoint;
    PopupMenu menu;

    /**
     * Looks up no views and sets no listener, so every bind and style method here would reach null
     * fields; the two-argument constructor is the one that prepares the row.
     */
    public JointViewHolder(View itemView) {
        super(itemView);
    }

    public JointViewHolder(View v, DailyJointListener _listener) {
        super(v);

        mDailyJointListener = _listener;

        header = v.findViewById(R.id.header);
        opNameTextView = (TextView) v.findViewById(R.id.joint_op);
        mesageTextView = (TextView) v.findViewById(R.id.joint_message);

        opProfilePic = (CircularImageView) v.findViewById(R.id.joint_op_pic);
        jointTime = (TextView) v.findViewById(R.id.joint_time);
        verifiedBadge = (ImageView) v.findViewById(R.id.verification_badge);

        likesCounter = (StyleableTextView) v.findViewById(R.id.who_like_btn);
        // The counter stays hidden in list rows; setOnDetailStyle, or a like in detail mode,
        // reveals it.
        likesCounter.setVisibility(View.GONE);

        budsTV = (StyleableTextView) v.findViewById(R.id.like_btn);
        hitsTV = (StyleableTextView) v.findViewById(R.id.comment_btn);
        subscribeTV = (StyleableTextView) v.findViewById(R.id.subscribe_btn);
        moreTV = (StyleableTextView) v.findViewById(R.id.report_btn);

        divider = v.findViewById(R.id.hit_joint_divider);
        divider.setVisibility(View.GONE);

        // Every tap goes to onClick, which tells the views apart by id.
        mesageTextView.setOnClickListener(this);
        header.setOnClickListener(this);
        opProfilePic.setOnClickListener(this);
        likesCounter.setOnClickListener(this);
        budsTV.setOnClickListener(this);
        hitsTV.setOnClickListener(this);
        subscribeTV.setOnClickListener(this);
        moreTV.setOnClickListener(this);
    }

    /**
     * Acts only when the divider and message views were found. Besides the visible changes,
     * isDetail alters later calls: linkifyIt builds clickable links, and setLiked and
     * setLikesColor stop writing the count into budsTV.
     */
    public void setOnDetailStyle(){
        if(divider != null && mesageTextView != null){
            divider.setVisibility(View.VISIBLE);
            likesCounter.setVisibility(View.VISIBLE);
            mesageTextView.setMaxLines(25);

            isDetail = true;
        }
    }

    public boolean isDetail() {
        return isDetail;
    }

    /**
     * In list mode the body string is turned into spans by JointHelper. In detail mode body is not
     * read: links are added to the text already in the view, which bindTextHolder set to the
     * trimmed body, and colorSpans then colors and strips the mention markers.
     */
    public void linkifyIt(TextView textView, String body) {
        if (!isDetail) {
            textView.setText(JointHelper.setUpSpans(body,"#CE263061"));

        } else {
            Linkify.TransformFilter filter = new Linkify.TransformFilter() {

                // Returns the whole match, so the link target keeps its leading '@' or '#'; for
                // example, '#tea' becomes the scheme followed by '#tea'.
                @Override
                public final String transformUrl(final Matcher match, String url) {
                    return match.group();
                }
            };


            Linkify.addLinks(textView, Linkify.WEB_URLS);
            // Matches a mention written between two '@' signs, possibly several space-separated
            // words, e.g. '@Ann Lee@'; '!' is accepted only in the first word.
            Pattern mentionPattern = Pattern.compile("@[A-Za-z0-9$.'!_-]+(\\s+[A-Za-z0-9$.'_-]+)*@");
            String mentionScheme = "content://" + JointSearchActivity.class.getName() + "/";
            Linkify.addLinks(textView, mentionPattern, mentionScheme, null, filter);

            Pattern hashtagPattern = Pattern.compile("#([A-Za-z0-9_-]+)");
            String hashtagScheme = "content://" + JointSearchActivity.class.getName() + "/";
            Linkify.addLinks(textView, hashtagPattern, hashtagScheme, null, filter);

            // Runs after linking because colorSpans deletes each closing '@'; its builder carries
            // over the spans already on the text.
            textView.setText(colorSpans(textView.getText(), "#006c3a"));


        }
    }

    public CharSequence colorSpans(CharSequence text, String color) {

        Pattern mentionPattern = Pattern.compile("@[A-Za-z0-9$.'!_-]+(\\s+[A-Za-z0-9$.'_-]+)*@");

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        Matcher matcher = mentionPattern.matcher(text);

        // each match drops its trailing '@', so later offsets shift left by one per match
        int matchesSoFar = 0;
        while (matcher.find()) {
            int start = matcher.start()-matchesSoFar;
            int end = matcher.end()-matchesSoFar;

            MentionSpan mentionSpan = new MentionSpan(color);
            ssb.setSpan(mentionSpan, start, end-1, 0);
            ssb.delete(end-1,end);
            ++matchesSoFar;
        }

        return ssb;
    }

    /**
     * Colors the first 'others' (six characters) in the text. The text must contain that word;
     * otherwise start is -1 and setSpan rejects the range.
     */
    public CharSequence likesCounterSpan(CharSequence text, String color){
        int start = text.toString().indexOf("others");
        int end = start+6;

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        MentionSpan mentionSpan = new MentionSpan(color);
        ssb.setSpan(mentionSpan, start, end, 0);

        return ssb;
    }

    /**
     * A fresh menu is built on each bind and anchored to moreTV, so the owner-only menu follows
     * the current post. Item clicks pass mJoint and the adapter position read at click time, and
     * they report the click as handled only when a listener is set.
     */
    private void setPopUp(Context _ctx){
        menu = new PopupMenu(_ctx, moreTV);

        if(mJoint != null && mJoint.isJointMine()) {
            menu.getMenuInflater().inflate(R.menu.mine_joint_popup_menu, menu.getMenu());
        } else {
            menu.getMenuInflater().inflate(R.menu.joint_popup_menu,menu.getMenu());
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = false;

                if (mDailyJointListener != null) {
                    switch (item.getItemId()){
                        case R.id.report_joint:
                            mDailyJointListener.onReportJoint(mJoint, getAdapterPosition());
                            break;
                        case R.id.delete_joint:
                            mDailyJointListener.onDeleteJoint(mJoint, getAdapterPosition());
                            break;
                    }
                    result = true;

                }
                return result;

            }
        });
    }

    /**
     * mJoint must be set before setPopUp, which reads isJointMine. linkifyIt replaces the trimmed
     * body set here: in list mode with spans built from the untrimmed body, in detail mode by
     * linking this trimmed text.
     */
    public void bindTextHolder(JointModel joint, Context _contx) {
        mJoint = joint;
        mContext = _contx;

        setPopUp(mContext);

        opNameTextView.setText(mJoint.getUser().getFirst_name());
        mJoint.getUser().loadImage(opProfilePic);
        mesageTextView.setText(mJoint.getBody().trim());
        jointTime.setText(mJoint.getSocialTimestampNEW());

        if (mJoint.getUser().getVerified())
            verifiedBadge.setVisibility(View.VISIBLE);
        else
            verifiedBadge.setVisibility(View.GONE);

        linkifyIt(mesageTextView, mJoint.getBody());
        setLikesColor(mJoint, mContext);
        setCommentsColor(mJoint, mContext);
        setSubscribeColor(mJoint, mContext);
    }

    /**
     * Removes only IME composing state; the shown text and its spans remain.
     */
    public void cleanHolder(){
        opNameTextView.clearComposingText();
        mesageTextView.clearComposingText();
    }


    @Override
    public void onClick(View v) {
        // Positions are read at tap time, so they reflect moves since binding. With no listener
        // every tap is ignored, including the menu button.
        if (mDailyJointListener != null) {
            switch(v.getId()) {
                case R.id.header:
                case R.id.joint_message:
                    mDailyJointListener.onHeaderClick(mJoint, getAdapterPosition());
                    break;
                case R.id.joint_op_pic:
                    mDailyJointListener.onProfileClick(mJoint.getUser(), getAdapterPosition());
                    break;
                // setLiked updates the counts and look before the listener is told, so the row
                // changes without waiting for it.
                case R.id.like_btn:
                    setLiked(mJoint, mContext);
                    mDailyJointListener.onLikePressed(mJoint, getAdapterPosition(), budsTV);
                    break;
                case R.id.comment_btn:
                    mDailyJointListener.onCommentPressed(mJoint, getAdapterPosition());
                    break;
                case R.id.subscribe_btn:
                    mDailyJointListener.onSubscribePressed(mJoint, getAdapterPosition());
                    break;
                // Shows the menu built by the last bind; before any bind there is none.
                case R.id.report_btn:
                    if(menu != null) {
                        menu.show();
                    }
                    break;
                case R.id.who_like_btn:
                    mDailyJointListener.onLikesCounterPressed(mJoint);
                    break;
            }

        }
    }

    /**
     * Acts once per like: it skips posts already liked or a missing context, and disables budsTV
     * at the end so a second tap cannot run it again. The counter counts everyone but this user as
     * others: 4 buds after addBuds shows a count of 3.
     */
    private void setLiked(JointModel joint, Context _contx){
        if (!joint.getLiked() && _contx != null) {
            joint.addBuds();
            int buds = joint.getbuds();

            budsTV.setTextColor(ContextCompat.getColor(_contx, R.color.dark_green_bg));
            budsTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(_contx, R.drawable.icon_bud_on), null, null, null);

            if(!isDetail){
                budsTV.setText(_contx.getString(R.string.buds_n, buds));
            }

            // The single-like text is used only when getLiked reports true after addBuds and this
            // like is the only one.
            if(buds == 1 && joint.getLiked()){

                likesCounter.setText(_contx.getString(R.string.liked_counter_detail));
            } else {
                String likesCounterString = _contx.getString(R.string.likes_counter_detail, (buds-1));
                likesCounter.setText(likesCounterSpan(likesCounterString, "#006c3a"));
            }

            // In list mode the counter stays hidden even though its text was updated.
            if(likesCounter.getVisibility()!=View.VISIBLE && isDetail){
                likesCounter.setVisibility(View.VISIBLE);
            }


            budsTV.setEnabled(false);
        }
    }


    /**
     * Restores the like styling from the model on bind. Liked: the counter counts others as buds-1
     * (5 gives 4), 1 gives the single-like text, 0 leaves the counter text untouched, and the
     * button is disabled. Not liked: all buds count as others (5 gives 5), 0 hides the counter,
     * and the button is enabled. Nonzero counts change only the text; visibility comes from
     * setOnDetailStyle.
     */
    public void setLikesColor(JointModel joint, Context _contx){
        int buds = joint.getbuds();
        if(joint.getLiked()) {

            if(buds > 1){
                String likesCounterString = _contx.getString(R.string.likes_counter_detail, (buds-1));
                likesCounter.setText(likesCounterSpan(likesCounterString, "#006c3a"));
            } else if(buds == 1){
                likesCounter.setText(_contx.getString(R.string.liked_counter_detail));
            }


            budsTV.setTextColor(ContextCompat.getColor(_contx, R.color.dark_green_bg));
            budsTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(_contx, R.drawable.icon_bud_on), null, null, null);

            if(!isDetail){
                budsTV.setText(_contx.getString(R.string.buds_n, buds));
            }

            budsTV.setEnabled(false);
        } else {

            budsTV.setTextColor(ContextCompat.getColor(_contx, R.color.gray_bg));
            budsTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(_contx, R.drawable.icon_bud_off), null, null, null);

            if(!isDetail){
                budsTV.setText(_contx.getString(R.string.buds_n, buds));
            }

            if(buds > 0) {
                String likesCounterString = _contx.getString(R.string.likes_counter_detail, (buds));
                likesCounter.setText(likesCounterSpan(likesCounterString, "#006c3a"));
            } else {
                likesCounter.setVisibility(View.GONE);
            }

            budsTV.setEnabled(true);
        }
    }

    /**
     * Only the color and icon follow getCommented; both branches show the same count.
     */
    public void setCommentsColor(JointModel joint, Context _contx){
        if (joint.getCommented()) {
            hitsTV.setTextColor(ContextCompat.getColor(_contx, R.color.dark_green_bg));
            hitsTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(_contx, R.drawable.icon_hit_on), null, null, null);
            hitsTV.setText(_contx.getString(R.string.hits_n, joint.getJoint_comments_count()));
        } else {
            hitsTV.setTextColor(ContextCompat.getColor(_contx, R.color.gray_bg));
            hitsTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(_contx, R.drawable.icon_hit_off), null, null, null);
            hitsTV.setText(_contx.getString(R.string.hits_n, joint.getJoint_comments_count()));
        }
    }

    public void setSubscribeColor(JointModel joint, Context _contx){
        // Own posts get the off look and a disabled button; other posts stay tappable whichever
        // state they show.
        if(joint.isJointMine()){
            subscribeTV.setTextColor(ContextCompat.getColor(_contx, R.color.gray_bg));
            subscribeTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(_contx, R.drawable.icon_preferred_off), null, null, null);
            subscribeTV.setEnabled(false);
        } else {
            if (joint.getPreferred()) {
                subscribeTV.setTextColor(ContextCompat.getColor(_contx, R.color.dark_green_bg));
                subscribeTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(_contx, R.drawable.icon_preferred_on), null, null, null);
                subscribeTV.setEnabled(true);
            } else {
                subscribeTV.setTextColor(ContextCompat.getColor(_contx, R.color.gray_bg));
                subscribeTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(_contx, R.drawable.icon_preferred_off), null, null, null);
                subscribeTV.setEnabled(true);
            }
        }
    }

    /**
     * Measures the default display once and caches its width. Later calls return the cache and
     * ignore c, so a later size change, such as rotation, is not picked up.
     */
    public static int getScreenWidth(Context c){
        if (screenWidth == 0) {
            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        }

        return screenWidth;
    }

}
