/*
 * Backs a RecyclerView feed of joints, choosing a text, image or video card for each item from the
 * model's type and keeping the rows in step with incoming data. Callers replace the list with
 * swapJoints, append to it with addJoints, or merge a fresh pull with loadNewJoints. That merge
 * updates matching rows in place and puts unseen joints on top, and swapWithNewJoints can later
 * show just the joints the pull left unmatched. Each change sends the matching RecyclerView
 * notification, and several of them also refresh the optional empty view.
 */
package com.solrelix.highthere.adapters;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.solrelix.highthere.R;
import com.solrelix.highthere.listeners.DailyJointListener;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.views.ImageViewHolder;
import com.solrelix.highthere.views.JointViewHolder;
import com.solrelix.highthere.views.VideoViewHolder;

import java.util.ArrayList;
import java.util.List;

public class DailyJointAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context mContext;

    /**
     * Handed to each view holder when it is created, so holders built before
     * setDailyJointAdapterListener keep whatever value was set at that time.
     */
    DailyJointListener mDailyJointAdapterListener;
    /**
     * Shown when there are no rows and hidden otherwise; it stays null with the one-argument
     * constructor, which turns that handling off.
     */
    public View emptyView;

    List<JointModel> mJoints = new ArrayList<>();
    /**
     * Holds the list passed to the last loadNewJoints call, minus the entries matched to existing
     * rows; swapWithNewJoints shows these.
     */
    List<JointModel> mNewJoints = new ArrayList<>();

    private int lastPosition = -1;

    public DailyJointAdapter(Context _ctx){
        mContext = _ctx;

    }
    public DailyJointAdapter(Context _ctx, View emptyView){
        mContext = _ctx;
        this.emptyView  = emptyView;
    }
    /**
     * The given list itself becomes the backing list, so later adds and removals change the
     * caller's list; a null list yields zero rows in getItemCount.
     */
    public void swapJoints(List<JointModel> list){
        mJoints = list;
        notifyDataSetChanged();
        handleEmptyViewState();
    }

    public void addJoints(List<JointModel> list){
        mJoints.addAll(list);
        notifyDataSetChanged();
        handleEmptyViewState();
    }

    public void loadNewJoints(List<JointModel> list, boolean showNew) {
        // mNewJoints aliases the argument, so matched entries are removed from the caller's list
        // too.
        mNewJoints = list;
        // Walking from the end means a removal does not shift the positions still to be visited;
        // each new joint equal to an existing row replaces it in place and drops out of the
        // pending list.
        for (int i = mNewJoints.size() -1; i >= 0; i--){
            JointModel newJoint = mNewJoints.get(i);
            for (int j = 0; j < mJoints.size(); j++){
                JointModel oldJoint = mJoints.get(j);
                if (newJoint.equals(oldJoint)){
                    mJoints.remove(j);
                    mJoints.add(j, newJoint);
                    mNewJoints.remove(newJoint);
                }
            }
        }

            // Example: rows [A,B] and a pull [C,A]; A replaces the old A, C remains, differs from
            // the top row and is inserted at position 0, giving [C,A,B].
            if (mNewJoints.size() == 1) {
                if (mJoints.isEmpty() || !mNewJoints.get(0).equals(mJoints.get(0))){
                    mJoints.addAll(0, mNewJoints);
                    notifyItemRangeInserted(0, mNewJoints.size());
                    if (showNew)
                        if (mDailyJointAdapterListener != null)
                            mDailyJointAdapterListener.onNewJointsPulled();
                } else{
                    notifyDataSetChanged();
                }
            } else if (mNewJoints.isEmpty()) {
                // Every pulled joint matched an existing row and was replaced in place, so a full
                // refresh redraws them.
                notifyDataSetChanged();
            } else {
                // Unmatched joints go above the old rows in the order they arrived, and the
                // listener hears of it only when showNew is set.
                mJoints.addAll(0, mNewJoints);
                notifyItemRangeInserted(0, mNewJoints.size());
                if (showNew)
                    if (mDailyJointAdapterListener != null)
                        mDailyJointAdapterListener.onNewJointsPulled();
            }
            handleEmptyViewState();

    }

    /**
     * Sets the supplier flag on every row whose user equals the given one and refreshes each such
     * row.
     */
    public void updateJointsFromUser(User user, boolean isSupplier){
        for(int i = 0; i < mJoints.size(); i++){
            JointModel joint = mJoints.get(i);
            if (joint.getUser().equals(user)){
                joint.setSupplier(isSupplier);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Replaces every row equal to the given joint; when its preferred flag differs from the stored
     * one, that new value is first written as the supplier flag of all rows from the same user.
     */
    public void swapNewIn(JointModel _joint){
        for(int i=0; i < mJoints.size(); i++){
            JointModel joint = mJoints.get(i);
            if (joint.equals(_joint)){
                if(joint.getPreferred()!=_joint.getPreferred()){
                    updateJointsFromUser(_joint.getUser(), _joint.getPreferred());
                }
                mJoints.remove(i);
                mJoints.add(i, _joint);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * position must be a current index, or the list throws.
     */
    public void removeJoint(int position){
        mJoints.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Only the first row with a matching id is removed; with no match nothing changes.
     */
    public void removeJointById(long jointId){
        for(int i =0; i < mJoints.size();i++){
            JointModel joint = mJoints.get(i);
            if(joint.getId() == jointId){
                removeJoint(i);
                break;
            }

        }
    }

    public void handleEmptyViewState(){
        if(emptyView!=null){

            if(getItemCount() ==0){
                emptyView.setVisibility(View.VISIBLE);
            } else{
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private void setAnimation(View viewToAnimate, int position)
    {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition)
        {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_slide_to_top);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    public void swapWithNewJoints() {
        // The count is read before clearing so the removal notice covers every old row; afterwards
        // only the joints left pending by the last loadNewJoints are shown.
        int count = getItemCount();
        Log.d("joint", "removing items");
        notifyItemRangeRemoved(0, count);
        Log.d("joint", "clearing");
        mJoints.clear();
        Log.d("joint", "mJoints clear: " + mJoints.size());
        Log.d("joint", "adding newJoints: " + mNewJoints.size());
        mJoints.addAll(mNewJoints);
        Log.d("joint", "mJoints added: " + mJoints.size());
        notifyItemRangeInserted(0, getItemCount());
        handleEmptyViewState();
    }


    public JointModel getItem(int position) {
        return mJoints.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Types other than the three known constants fall back to the text card layout and holder.
        switch (viewType){
            case JointModel.TEXT_JOINT:
                View v = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.joint_card_layout, parent, false);
                vh = new JointViewHolder(v, getmDailyJointAdapterListener());

                break;
            case JointModel.IMAGE_JOINT:
                v = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.joint_image_card_layout, parent, false);
                vh = new ImageViewHolder(v, getmDailyJointAdapterListener(), parent.getContext());
                break;
            case JointModel.VIDEO_JOINT:
                v = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.joint_video_card_layout, parent, false);
                vh = new VideoViewHolder(v, getmDailyJointAdapterListener(), parent.getContext());
                break;
            default:
                v = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.joint_card_layout, parent, false);
                vh = new JointViewHolder(v, getmDailyJointAdapterListener());
                break;
        }

        return vh;
    }

    /**
     * Each holder is cast to the class onCreateViewHolder built for the same type, so both methods
     * must keep their type mapping in step.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JointModel joint = getItem(position);
        int type = getItemViewType(position);
        if (type == JointModel.VIDEO_JOINT){
            ((VideoViewHolder)holder).bindVideoHolder(joint, mContext);
        }
        if (type == JointModel.IMAGE_JOINT){
            ((ImageViewHolder) holder).bindImageHolder(joint, mContext);
        }
        if (type == JointModel.TEXT_JOINT ) {

               ((JointViewHolder) holder).bindTextHolder(joint, mContext);

        }
    }

    /**
     * Each holder class clears its own content before the view is reused for another joint.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof VideoViewHolder){
            ((VideoViewHolder) holder).cleanHolder();
        }
        if (holder instanceof ImageViewHolder){
            ((ImageViewHolder) holder).cleanHolder();
        }
        if (holder instanceof JointViewHolder){
            ((JointViewHolder) holder).cleanHolder();
        }
    }

    @Override
    public int getItemCount() {
        // Covers a null list handed to swapJoints.
        return mJoints == null? 0 : mJoints.size();
    }
    /**
     * Shared by the whole process; zero means the width has not been measured yet.
     */
    public static int screenWidth = 0;
    /**
     * Measures the default display width in pixels on the first call and then returns the cached
     * value, so later changes to the display size are not picked up.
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



    public void setDailyJointAdapterListener(DailyJointListener DailyJointAdapterListener) {
        this.mDailyJointAdapterListener = DailyJointAdapterListener;
    }

    public DailyJointListener getmDailyJointAdapterListener() {
        return mDailyJointAdapterListener;
    }
}
