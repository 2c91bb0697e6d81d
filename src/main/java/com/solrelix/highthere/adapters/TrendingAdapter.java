/*
 * Shows trending hashtags as image cards. A tap on a card, its text or its image passes the bound
 * TrendingModel to one OnItemClickListener. addTrends replaces the whole list and then toggles the
 * optional empty view. launchActivity opens JointDetailActivity with a new JointModel.
 */
package com.solrelix.highthere.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.JointDetailActivity;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.TrendingModel;
import com.solrelix.highthere.views.ProportionalImageView;

import java.util.ArrayList;
import java.util.List;

public class TrendingAdapter extends RecyclerView.Adapter<TrendingAdapter.ViewHolder> {

    /**
     * addTrends replaces this list rather than copying into it.
     */
    List<TrendingModel> trendCat = new ArrayList<>();
    public OnItemClickListener mItemClickListener;
    private int lastPosition = -1;
    private Context mContext;
    /**
     * Optional; only the two-argument constructor sets it, and handleEmptyViewState skips it when
     * it is null.
     */
    private View emptyView;

    public TrendingAdapter(Context _ctx) {
        mContext = _ctx;
    }

    public TrendingAdapter(Context _ctx, View emptyView) {
        mContext = _ctx;
        this.emptyView = emptyView;
    }

    /**
     * Forwards a trend to the listener, if one is set.
     */
    public void onTrendClick(TrendingModel model) {
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(model);
        }
    }


    public interface OnItemClickListener {
        void onItemClick(TrendingModel model);
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }


    public OnItemClickListener getmItemClickListener() {
        return mItemClickListener;
    }

    /**
     * The empty view is updated after the list is swapped, so getItemCount reflects the new
     * trends. An empty list shows the view and any non-empty list hides it.
     */
    public void addTrends(List<TrendingModel> _trend) {
        trendCat = _trend;
        notifyDataSetChanged();
        handleEmptyViewState();
    }


    public void handleEmptyViewState() {
        if (emptyView != null) {
            if (getItemCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CardView cardView;
        public TextView trendTextView;
        public ProportionalImageView trendImage;
        /**
         * Set on each bind, so clicks report the trend this holder currently shows.
         */
        TrendingModel model;
        /**
         * The listener is read from the adapter at click time, so one set after binding still
         * receives clicks.
         */
        TrendingAdapter adapter;


        public ViewHolder(View v, TrendingAdapter _adapter) {
            super(v);
            adapter = _adapter;
            cardView = (CardView) v.findViewById(R.id.trending_card);
            trendTextView = (TextView) v.findViewById(R.id.trend_category_tv);
            trendImage = (ProportionalImageView) v.findViewById(R.id.trend_category_imageview);
            trendImage.setScaleType(ProportionalImageView.SCALE_FIT_WIDTH);
            // All three views share this holder's click handler.
            trendTextView.setOnClickListener(this);
            trendImage.setOnClickListener(this);
            cardView.setOnClickListener(this);


        }

        public void bindHolder(TrendingModel trendingModel) {
            model = trendingModel;
            trendTextView.setText(trendingModel.getHashtag());
            trendingModel.loadImage(trendImage, trendingModel.getImgUrl());
        }


        @Override
        public void onClick(View v) {
            OnItemClickListener listener = adapter.getmItemClickListener();
            if (listener != null) {
                // Each of the three ids reports the same model; clicks from any other view are
                // ignored.
                switch (v.getId()) {
                    case R.id.trending_card:
                    case R.id.trend_category_tv:
                    case R.id.trend_category_imageview:
                        listener.onItemClick(model);
                        break;
                }
            }
        }
    }


    @Override
    public TrendingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_joint_item, parent, false);
        return new TrendingAdapter.ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(TrendingAdapter.ViewHolder holder, int position) {
        // bindHolder loads the image from the model's image URL each time a holder is bound.
        holder.bindHolder(trendCat.get(position));
    }

    @Override
    public int getItemCount() {
        return trendCat.size();
    }

    public void launchActivity() {
        Intent intent = new Intent(mContext, JointDetailActivity.class);
        // The detail screen gets a new JointModel under the JOINT key rather than one from this
        // list.
        intent.putExtra(JointDetailActivity.JOINT, new JointModel());
        mContext.startActivity(intent);
    }


}
