/*
 * Shows one joint on a profile list, or a placeholder when the joint is a dummy. bindHolder fills
 * the author picture, name, text, time and counters for a real joint and colours the like and
 * comment labels by the joint's flags. For a dummy it hides those parts and shows a message saying
 * no joint has been rolled.
 */
package com.solrelix.highthere.views;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.model.JointModel;

/**
 * JointProfileViewHolder used to display a accepted joint in a profile.
 */
public class JointProfileViewHolder extends RecyclerView.ViewHolder{

    /**
     * Author picture, shown round by CircularImageView.
     */
    private CircularImageView opImageView;

    private TextView jointOpTv;

    private TextView jointMessageTV;
    private TextView timeTV;

    private TextView hitsTV;
    private TextView likeTV;


    public JointProfileViewHolder(View convertView) {
        super(convertView);
        opImageView = (CircularImageView) convertView.findViewById(R.id.joint_op_pic);
        jointOpTv = (TextView) convertView.findViewById(R.id.joint_op);

        jointMessageTV = (TextView) convertView.findViewById(R.id.joint_message);
        timeTV = (TextView) convertView.findViewById(R.id.joint_time);

        // These two labels show the comment and like counts as formatted text.
        hitsTV = (TextView) convertView.findViewById(R.id.comment_btn);
        likeTV = (TextView) convertView.findViewById(R.id.like_btn);
    }

    public void bindHolder(JointModel joint){
        if(!joint.isDummy()) {
            // A holder recycled from the dummy joint, or from a liked or commented one, is reset.
            hitsTV.setVisibility(View.VISIBLE);
            likeTV.setVisibility(View.VISIBLE);
            jointOpTv.setVisibility(View.VISIBLE);
            opImageView.setVisibility(View.VISIBLE);
            joint.getUser().loadImage(opImageView);
            jointOpTv.setText(joint.getUser().getFirst_name());
            jointMessageTV.setText(joint.getBody());
            timeTV.setText(joint.getJointTime());
            // Each count is put into a resource format string, for example the comment count is
            // inserted into R.string.hits.
            hitsTV.setText(likeTV.getContext().getString(R.string.hits, joint.getJoint_comments_count()));
            likeTV.setText(likeTV.getContext().getString(R.string.buds, joint.getbuds()));
            // Green marks a joint the viewer liked and gray one they did not; both branches set a
            // colour so a recycled row is repainted.
            if (joint.getLiked()) {
                likeTV.setTextColor(ContextCompat.getColor(likeTV.getContext(), R.color.green_bg));
            } else {
                likeTV.setTextColor(ContextCompat.getColor(likeTV.getContext(), R.color.gray_bg));
            }

            if (joint.getCommented()) {
                hitsTV.setTextColor(ContextCompat.getColor(hitsTV.getContext(), R.color.green_bg));
            } else {
                hitsTV.setTextColor(ContextCompat.getColor(hitsTV.getContext(), R.color.gray_bg));
            }
        } else {
            // INVISIBLE keeps the hidden views' space in the layout, so a placeholder row keeps a
            // real row's height; the time text is not reset here.
            hitsTV.setVisibility(View.INVISIBLE);
            likeTV.setVisibility(View.INVISIBLE);
            jointOpTv.setVisibility(View.INVISIBLE);
            opImageView.setVisibility(View.INVISIBLE);
            jointMessageTV.setText(jointMessageTV.getContext().getString(R.string.have_not_rolled_joint));
        }
    }
}
