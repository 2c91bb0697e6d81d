/*
 * Backs a RecyclerView whose position 0 is one joint card (text, image or video, picked by the
 * joint's type) and whose later positions show the hits in mHits, shifted by one. swapHits
 * replaces the list and adds a placeholder hit when it ends up empty; addHits and newHit drop that
 * placeholder before real hits go in. Each hit row's ViewHolder fills in the poster's name, time,
 * picture, badge and message. It then turns web URLs, "@name@" mentions and "#tags" into links,
 * and sends profile taps and report-menu choices to the shared DailyJointListener. Call setJoint
 * before binding, or position 0 is typed and bound as a hit row.
 */
package com.solrelix.highthere.adapters;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.JointSearchActivity;
import com.solrelix.highthere.listeners.DailyJointListener;
import com.solrelix.highthere.model.HitsModel;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.MentionSpan;
import com.solrelix.highthere.views.CircularImageView;
import com.solrelix.highthere.views.ImageViewHolder;
import com.solrelix.highthere.views.JointViewHolder;
import com.solrelix.highthere.views.VideoViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HitsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Cached width in pixels, shared by every instance; 0 means getScreenWidth has not measured it
     * yet.
     */
    public static int screenWidth = 0;
    DailyJointListener mDailyJointListener;
    private Context mContext;
    /**
     * Holds hits only, so list index i is shown at adapter position i + 1 because the joint header
     * takes position 0.
     */
    List<HitsModel> mHits = new ArrayList<>();
    JointModel mJoint;


    private static final int TYPE_HEADER = 0;
    /**
     * TYPE_ITEM sits in the same switch as the JointModel type constants in onCreateViewHolder, so
     * its value has to differ from all of them.
     */
    private static final int TYPE_ITEM = 3;


    public HitsAdapter(Context _ctx) {
        mContext = _ctx;
    }

    public void setDailyJointListener(DailyJointListener listener) {
        mDailyJointListener = listener;
    }

    public DailyJointListener getDailyJointListener() {
        return mDailyJointListener;
    }

    /**
     * Forwards to onNewHit only when a listener has been set, and does nothing otherwise.
     */
    public void onHitClick() {
        if (mDailyJointListener != null) mDailyJointListener.onNewHit();
    }


    public void swapHits(List<HitsModel> hitsModelList) {
        // The old list is emptied before the caller's list is adopted as is, so later addHits and
        // newHit calls change the caller's list.
        mHits.clear();
        mHits = hitsModelList;
        notifyDataSetChanged();
        // Runs after the refresh so an empty result gets one placeholder row; e.g. an empty list
        // gives count 1, the dummy is added and the count becomes 2.
        addDummy();
    }


    public void addHits(List<HitsModel> hitsModelList) {
        // An empty batch leaves the placeholder in place, so the empty-state row stays visible.
        if (!hitsModelList.isEmpty()) {
            removeDummy();
        }
        mHits.addAll(hitsModelList);
        notifyDataSetChanged();
    }

    public void newHit(HitsModel newHit) {
        removeDummy();
        mHits.add(newHit);
        // Refreshes every hit row rather than inserting one; e.g. with 3 hits the count is 4, so
        // positions 1 to 3 are rebound.
        notifyItemRangeChanged(1, getItemCount() - 1);
    }

    /**
     * Real hits take the place of the empty-list placeholder.
     */
    private void removeDummy() {
        // The placeholder is recognised only when it is the sole element, which is how addDummy
        // leaves it.
        if (mHits.size() == 1 && mHits.get(0).isDummy()) {
            mHits.clear();
        }
    }

    private void addDummy() {
        // The count includes the header row, so a value of 1 or less means there are no hits at
        // all.
        if (getItemCount() <= 1) {
            mHits.add(new HitsModel(true));
            // Position 1 is the first slot after the joint header.
            notifyItemInserted(1);
        }

    }


    /**
     * Holder for one hit row; mHit keeps the last bound hit, so taps and menu choices act on
     * whatever this recycled row currently shows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public HitsModel mHit;
        public HitsAdapter adapter;
        PopupMenu menu;
        public TextView hitterNameTextView;
        public TextView mesageTextView;
        public ImageButton moreTV;
        public CircularImageView opProfilePic;
        public TextView hitTime;
        public ImageView verificationBadge;


        public ViewHolder(View v, HitsAdapter _adapter) {
            super(v);
            adapter = _adapter;
            hitterNameTextView = (TextView) v.findViewById(R.id.joint_op);
            mesageTextView = (TextView) v.findViewById(R.id.joint_message);
            opProfilePic = (CircularImageView) v.findViewById(R.id.joint_op_pic);
            hitTime = (TextView) v.findViewById(R.id.joint_time);
            verificationBadge = (ImageView) v.findViewById(R.id.verification_badge);
            moreTV = (ImageButton) v.findViewById(R.id.report_btn);
            moreTV.setOnClickListener(this);
            // The popup is built once per holder and anchored to the report button, then reused on
            // every tap.
            setPopUp(adapter.mContext);
            opProfilePic.setOnClickListener(this);
        }

        public void bindHolder(HitsModel hit) {
            mHit = hit;
            if (mHit.isDummy()) {
                // Holders are recycled between placeholder and real hits, so each branch resets
                // the visibility and gravity the other branch changes.
                hitterNameTextView.setVisibility(View.GONE);
                verificationBadge.setVisibility(View.GONE);
                hitTime.setVisibility(View.GONE);
                opProfilePic.setVisibility(View.GONE);
                mesageTextView.setText(mHit.getBody());
                mesageTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                moreTV.setVisibility(View.GONE);
            } else {
                hitterNameTextView.setVisibility(View.VISIBLE);
                hitTime.setVisibility(View.VISIBLE);
                opProfilePic.setVisibility(View.VISIBLE);
                moreTV.setVisibility(View.VISIBLE);
                mesageTextView.setGravity(Gravity.LEFT);
                hitTime.setText(hit.getSocialTimestamp());
                hitterNameTextView.setText(hit.getUser().getFirst_name());
                mesageTextView.setText(hit.getBody());
                mHit.getUser().loadImage(opProfilePic);
                // Runs after the button was made visible above, so the viewer's own hits never
                // offer the report menu.
                if (mHit.isHitMine()) moreTV.setVisibility(View.GONE);

                if (mHit.getUser().getVerified()) {
                    verificationBadge.setVisibility(View.VISIBLE);
                } else {
                    verificationBadge.setVisibility(View.GONE);
                }
                // Linkify works on the text already in the view, so this has to follow setText.
                linkifyIt(mesageTextView);
            }
        }


        private void setPopUp(Context _ctx) {
            menu = new PopupMenu(_ctx, moreTV);
            menu.getMenuInflater().inflate(R.menu.joint_popup_menu, menu.getMenu());
            // The shared joint menu is reused here with its delete entry taken out.
            menu.getMenu().removeItem(R.id.delete_joint);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Returning false leaves the click unhandled when no listener is set.
                    if (adapter.getDailyJointListener() == null) return false;
                    switch (item.getItemId()) {
                        case R.id.report_joint:
                            adapter.getDailyJointListener().onReportComment(mHit, getAdapterPosition());
                            return true;
                        default:
                            return true;
                    }
                }
            });
        }


        public void linkifyIt(TextView textView) {
            Linkify.TransformFilter filter = new Linkify.TransformFilter() {
                @Override
                public final String transformUrl(Matcher match, String url) {
                    return match.group();
                }
            };

            // Web URLs are linked first, and the mention and hashtag passes below add their links
            // to the same text.
            Linkify.addLinks(textView, Linkify.WEB_URLS);

            // match mentions written as "@name@".
            Pattern mentionPattern = Pattern.compile("@[A-Za-z0-9$.'!_-]+(\\s+[A-Za-z0-9$.'_-]+)*@");
            // Mentions and hashtags share this scheme, so both open the same search screen
            // address, differing only in the matched text.
            String mentionScheme = "content://" + JointSearchActivity.class.getName() + "/";
            Linkify.addLinks(textView, mentionPattern, mentionScheme,
                    null, filter);

            // match occurrences of "#bar" to search for the hash tag "bar".
            Pattern hashtagPattern = Pattern.compile("#([A-Za-z0-9_-]+)");
            String newActivityURL = "content://" + JointSearchActivity.class.getName() + "/";
            Linkify.addLinks(textView, hashtagPattern, newActivityURL,
                    null, filter);

            // Replaces the view's text with the styled copy, which keeps the link spans added
            // above.
            textView.setText(colorSpans(textView.getText()));
        }

        public CharSequence colorSpans(CharSequence text) {
            Pattern mentionPattern = Pattern.compile("@[A-Za-z0-9$.'!_-]+(\\s+[A-Za-z0-9$.'_-]+)*@");
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            Matcher matcher = mentionPattern.matcher(text);
            int matchesSoFar = 0;
            while (matcher.find()) {
                int start = matcher.start() - matchesSoFar;
                int end = matcher.end() - matchesSoFar;
                MentionSpan span = new MentionSpan();
                ssb.setSpan(span, start, end - 1,  0);
                ssb.delete(end - 1, end);
                matchesSoFar++;
            }
            return ssb;
        }

        @Override
        public void onClick(View v) {

            DailyJointListener listener = adapter.getDailyJointListener();

            if (listener != null) {
                switch (v.getId()) {
                    case R.id.joint_op_pic:
                        listener.onProfileClick(mHit.getUser(), getAdapterPosition());
                        break;

                    case R.id.report_btn:

                        if (menu != null) {
                            menu.show();
                        }

                        break;
                }
            }
        }
    }

    /**
     * Takes a hit-list index, not an adapter position. For -1 (the header's index) or an empty
     * list it returns a fresh blank HitsModel instead of reading the list.
     */
    public HitsModel getComment(int position) {
        if ((getItemCount() == 1 && mHits.size() == 0) || position == -1)
            return new HitsModel();
        return mHits.get(position);
    }

    public List<HitsModel> getComments() {
        if (mHits != null) {
            // Returns the live list itself, so changes the caller makes show up in the adapter.
            return mHits;
        } else {
            return new ArrayList<>();
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        RecyclerView.ViewHolder vh = null;

        // Hit rows get the hit layout; every other type builds a joint card in detail style, and
        // an unknown type falls back to the text card.
        switch (viewType) {
            case TYPE_ITEM:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.hits_item, parent, false);
                vh = new ViewHolder(v, this);
                break;

            case JointModel.TEXT_JOINT:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.joint_card_layout, parent, false);
                vh = new JointViewHolder(v, getDailyJointListener());
                ((JointViewHolder) vh).setOnDetailStyle();
                break;

            case JointModel.IMAGE_JOINT:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.joint_image_card_layout, parent, false);
                vh = new ImageViewHolder(v, getDailyJointListener(), parent.getContext());
                ((ImageViewHolder) vh).setOnDetailStyle();
                break;

            case JointModel.VIDEO_JOINT:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.joint_video_card_layout, parent, false);
                vh = new VideoViewHolder(v, getDailyJointListener(), parent.getContext());
                ((VideoViewHolder) vh).setOnDetailStyle();
                break;

            default:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.joint_card_layout, parent, false);
                vh = new JointViewHolder(v, getDailyJointListener());
                ((JointViewHolder) vh).setOnDetailStyle();
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        JointModel cardItem = getJoint();
        int type = getItemViewType(position);

        // Subtracts one for the header; at position 0 this asks for -1, which getComment answers
        // with a blank model.
        HitsModel hit = getComment(position - 1);
        if (type == JointModel.VIDEO_JOINT) {
            ((VideoViewHolder) holder).bindVideoHolder(cardItem, mContext);
        }

        if (type == JointModel.IMAGE_JOINT) {
            ((ImageViewHolder) holder).bindImageHolder(cardItem, mContext);
        }
        // Position 0 reports the joint's own type, so this branch binds a text card only when that
        // type equals TYPE_HEADER (0).
        if (type == TYPE_HEADER) {
            ((JointViewHolder) holder).bindTextHolder(cardItem, mContext);
        }

        if (type == TYPE_ITEM) {
            ((ViewHolder) holder).bindHolder(hit);
        }
    }


    /**
     * Measures the default display's width on the first call and caches it in the static field;
     * later calls return the cached value without using c.
     */
    public static int getScreenWidth(Context c) {
        if (screenWidth == 0) {
            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            Log.d("Adp", "Calculating ScreenWidth : " + screenWidth);
        }
        Log.d("Adp", "Calculated ScreenWidth : " + screenWidth);
        return screenWidth;
    }


    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            // The header row reports the joint's own type so a matching card is created; with no
            // joint set it falls back to a hit row.
            return (getJoint() != null ? getJoint().getType() : TYPE_ITEM);
        }
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    public void setJoint(JointModel _joint) {
        mJoint = _joint;
    }

    private JointModel getJoint() {
        return mJoint;
    }


    @Override
    public int getItemCount() {
        // Adds one for the header row, so the count is never below 1 even with no hits.
        return mHits.size() + 1;
    }
}
