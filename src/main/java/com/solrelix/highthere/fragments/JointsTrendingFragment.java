/*
 * Shows trending hashtags in a two-column staggered grid, as a child of DailyJointsFragment, which
 * does the fetching. onCreateView builds the views and adapters. onViewCreated then registers this
 * fragment as the parent's trending listener and requests the trending type, so onCreateView must
 * run first. The parent answers through passHashTags, which ends any pull-to-refresh spinner and
 * hands the trends to TrendingAdapter. Tapping a trend runs a hashtag search in the hosting
 * ProfileActivity.
 */
package com.solrelix.highthere.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.adapters.DailyJointAdapter;
import com.solrelix.highthere.adapters.TrendingAdapter;
import com.solrelix.highthere.model.TrendingModel;
import com.solrelix.highthere.views.StyleableTextView;

import java.util.List;

public class JointsTrendingFragment extends Fragment implements DailyJointsFragment.DailyJointTrendingListener {

    RecyclerView recyclerView;
    View mEmptyView;
    SwipeRefreshLayout mRefreshLayout;
    DailyJointAdapter adapter;
    TrendingAdapter trendingAdapter;
    CardView loadNewJointsBtn;

    StaggeredGridLayoutManager mStaggeredLayoutManager;
    DailyJointsFragment mParentFrag;
    /**
     * The arguments are an empty Bundle, and the fragment reads none of them.
     */
    public static JointsTrendingFragment newInstance() {
        Bundle args = new Bundle();
        JointsTrendingFragment fragment = new JointsTrendingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public JointsTrendingFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.joints_list_layout, container, false);
        //get the view
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_refresh );
        // A pull-down asks the parent again, with the second argument true, unlike the first load
        // in onViewCreated. The spinner keeps going until passHashTags stops it.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }

        });

        recyclerView = (RecyclerView)view.findViewById(R.id.joint_recycler_view);
        recyclerView.setHasFixedSize(true);

        mEmptyView = view.findViewById(R.id.empty_list_layout);
        // Starts visible before any data arrives, and the same view is handed to TrendingAdapter
        // below.
        mEmptyView.setVisibility(View.VISIBLE);

        loadNewJointsBtn = (CardView)view.findViewById(R.id.load_new_joints);
        loadNewJointsBtn.setVisibility(View.GONE);

        //set the adapter
        mStaggeredLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mStaggeredLayoutManager);
        adapter = new DailyJointAdapter(getContext());
        trendingAdapter = new TrendingAdapter(getContext(), mEmptyView);
        recyclerView.setAdapter(trendingAdapter);
        return view;
    }

    //refresh
    private void refreshContent() {
        mParentFrag.getJointsForType(DailyJointsFragment.TRENDING_JOINT_TYPE, true, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Precondition: the fragment must be nested in a DailyJointsFragment, or this cast throws
        // ClassCastException. mParentFrag stays null until this point, so refreshContent relies on
        // this method having run.
        mParentFrag = (DailyJointsFragment) getParentFragment();
        mParentFrag.setTredingListener(this);

        adapter.notifyDataSetChanged();

        trendingAdapter.setOnItemClickListener(onItemClickListener);

        StyleableTextView emptyMessage = (StyleableTextView)mEmptyView.findViewById(R.id.tv_empty_state_text);
        emptyMessage.setText(getString(R.string.empty_trends_message));

        //need to pull the data
        mParentFrag.getJointsForType(DailyJointsFragment.TRENDING_JOINT_TYPE, false, false);
    }

    TrendingAdapter.OnItemClickListener onItemClickListener = new TrendingAdapter.OnItemClickListener(){

        @Override
        public void onItemClick(TrendingModel trend) {
            // The host activity must be a ProfileActivity, or the cast fails.
            ProfileActivity activity = (ProfileActivity)mParentFrag.getActivity();
            activity.performJointSearch(trend.getHashtag());
        }
    };

    @Override
    public void passHashTags(List<TrendingModel> trendingModels) {
        // Stops the pull-to-refresh spinner if one is showing, before the new trends reach the
        // adapter.
        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
        }
        trendingAdapter.addTrends(trendingModels);
    }

    /**
     * This is separate from the adapter click path above. onTrendClick forwards to this listener
     * only when one has been set, and does nothing otherwise.
     */
    public OnTrendListener mItemClickListener;

    public void onTrendClick(TrendingModel trend) {
        if(mItemClickListener != null) {
            mItemClickListener.onItemClick(trend);
        }
    }

    public void setOnTrendListener(OnTrendListener listener) {
        mItemClickListener = listener;
    }

    /**
     * True only once onCreateView has run and the grid currently shows TrendingAdapter; false
     * before the view exists.
     */
    public boolean isTrending(){
        if (recyclerView != null && recyclerView.getAdapter() != null)
            return ((recyclerView.getAdapter() instanceof TrendingAdapter));
        else
            return false;
    }

    /**
     * Switches the grid back to two columns and to the trending adapter. It needs onCreateView to
     * have run, since both fields are set there.
     */
    public void setTrending(){
        mStaggeredLayoutManager.setSpanCount(2);
        recyclerView.setAdapter(trendingAdapter);
        trendingAdapter.notifyDataSetChanged();
    }

    public static interface OnTrendListener {
        public void onItemClick(TrendingModel trend);
    }
}
