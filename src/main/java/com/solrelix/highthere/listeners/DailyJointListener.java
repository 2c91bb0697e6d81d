/*
 * Callbacks for actions on JointModel items in a list: likes and the likes counter, comments,
 * subscribing, reporting a joint or a HitsModel comment, deleting, and clicks on media, header or
 * item. It also has notices for newly pulled joints and a new hit. Most methods pass the item's
 * position or index, so the implementer can update that row.
 */
package com.solrelix.highthere.listeners;

import android.view.View;

import com.solrelix.highthere.model.HitsModel;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.User;

public interface DailyJointListener {

    public void onLikePressed(JointModel joint, int position, View view);

    public void onNewJointsPulled();

    public void onCommentPressed(JointModel joint, int position);

    public void onProfileClick(User user, int position);

    public void onSubscribePressed(JointModel joint, int position);

    public void onReportComment(HitsModel hitsModel, int index);

    public void onReportJoint(JointModel joint, int index);

    public void onDeleteJoint(JointModel joint, int index);

    public void onMediaClick(JointModel joint, View view);

    public void onItemClick(JointModel joint, int index);

    public void onHeaderClick(JointModel joint, int index);

    public void onNewHit();

    public void onLikesCounterPressed(JointModel joint);
}
