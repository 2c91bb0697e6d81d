/*
 * Fills a short list of joints for a connection profile. Real joints show the poster's name, a
 * body with styled mentions, and hit and bud counts colored by whether the current user commented
 * or liked. Dummy joints show the name given to setUser with the plain body and no counts. When
 * built with a ConnectionProfileFragment, binding each real row also reports a subscribed state to
 * that fragment.
 */
package com.solrelix.highthere.adapters;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.fragments.ConnectionProfileFragment;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.MentionSpan;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.views.CircularImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FewJointsAdapter extends BaseAdapter {

    private Context mContext;
    private List<JointModel> mObjects;
    private User mUser;
    /**
     * Null with the one-argument constructor, which skips the subscription update.
     */
    ConnectionProfileFragment frag;

    public FewJointsAdapter(Context _ctx, ConnectionProfileFragment _frag){
        mContext = _ctx;
        mObjects = new ArrayList<>();
        frag = _frag;
    }

    public FewJointsAdapter(Context _ctx){
        mContext = _ctx;
        mObjects = new ArrayList<>();
    }

    /**
     * Must be set before any dummy row binds, since those rows read the displayed name from it.
     */
    public void setUser(User _user){
        mUser = _user;
        notifyDataSetChanged();
    }

    /**
     * The list is used as given, and getCount reads its size with no null check.
     */
    public void setJoints(List<JointModel> joints){
        mObjects = joints;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return mObjects.size();
    }

    private CharSequence setUpSpans(String text){
        // Mentions look like @name@; the opening @ stays, the closing @ is removed after styling
        Pattern mentionPattern = Pattern.compile("@[A-Za-z0-9$.'!_-]+(\\s+[A-Za-z0-9$.'_-]+)*@");
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        Matcher matcher = mentionPattern.matcher(text);
        int matchesSoFar = 0;
        while (matcher.find()){
            int start = matcher.start() - matchesSoFar;
            int end = matcher.end() - matchesSoFar;
            MentionSpan span = new MentionSpan("#CE263061");
            ssb.setSpan(span, start, end -1, 0);
            ssb.delete(end-1, end);
            matchesSoFar++;
        }
        return ssb;
    }

    @Override
    public JointModel getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            LayoutInflater inflater =
                    (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.few_joints_item, null);

        }

        CircularImageView jointOpPic = (CircularImageView) convertView.findViewById(R.id.joint_op_pic);
        TextView jointOpTv = (TextView) convertView.findViewById(R.id.joint_op);
        TextView jointMessageTV = (TextView) convertView.findViewById(R.id.joint_message);
        TextView jointTimeTV = (TextView) convertView.findViewById(R.id.joint_time);
        TextView hitsTV = (TextView) convertView.findViewById(R.id.comment_btn);
        TextView likeTV = (TextView) convertView.findViewById(R.id.like_btn);

        JointModel joint = getItem(position);
        // Every bound real row overwrites the fragment's subscribed flag, so the last row bound
        // decides it: true when that joint is preferred or the user's own.
        if (!joint.isDummy()){
            if (frag!=null){
                if(joint.getPreferred() || joint.isJointMine()){
                    frag.setSubscribed(true);
                } else {
                    frag.setSubscribed(false);
                }
            }
            jointOpTv.setText(joint.getUser().getFirst_name());
            jointMessageTV.setText(setUpSpans(joint.getBody()));
            hitsTV.setText(mContext.getString(R.string.hits, joint.getJoint_comments_count()));
            likeTV.setText(mContext.getString(R.string.buds, joint.getbuds()));
            // A recycled row may come from a dummy row or from a liked or commented joint.
            hitsTV.setVisibility(View.VISIBLE);
            likeTV.setVisibility(View.VISIBLE);

            if (joint.getLiked()){
                likeTV.setTextColor(mContext.getResources().getColor(R.color.green_bg));
            } else {
                likeTV.setTextColor(mContext.getResources().getColor(R.color.gray_bg));
            }
            if (joint.getCommented()){
                hitsTV.setTextColor(mContext.getResources().getColor(R.color.green_bg));
            } else {
                hitsTV.setTextColor(mContext.getResources().getColor(R.color.gray_bg));
            }
        }else{
            // Dummy rows show mUser's name and the body without mention styling, and hide both
            // counters.
            jointOpTv.setText(mUser.getFirst_name());
            jointMessageTV.setText(joint.getBody());
            hitsTV.setVisibility(View.GONE);
            likeTV.setVisibility(View.GONE);

        }



        return convertView;
    }
}
