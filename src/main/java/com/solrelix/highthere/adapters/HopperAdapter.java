/*
 * Lists a route's stops as consecutive pairs in a ListView: each row shows the stop at its
 * position and the next stop, with their names and images, and the last row wraps back to the
 * first stop. swapStops adopts a route's stop list and refreshes the rows.
 */
package com.solrelix.highthere.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.model.Route;

import java.util.ArrayList;
import java.util.List;

public class HopperAdapter extends BaseAdapter {

    Context mContext;
    List<Route.Stop> mStops;
    List<String> avgTime;


    public HopperAdapter(Context context) {
        mContext = context;
        // Starts with an empty list so getCount returns 0 before any route is set.
        mStops = new ArrayList<>();

    }


    public void swapStops(Route _route){
        // Holds the route's own list, so later changes to it appear on the next refresh.
        mStops = _route.getStops();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mStops.size();
    }

    @Override
    public Route.Stop getItem(int i) {
        return mStops.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        // Rows are inflated only when no recycled view is offered, and without a parent.
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.map_route_item, null);
        }
        Route.Stop left = getItem(position);
        Route.Stop right;
        // the last stop links back to the first one
        if (position == getCount() -1){
             // E.g. with stops A, B and C the rows read A→B, B→C and C→A; with a single stop, the
             // row pairs it with itself.
             right = getItem(0);
        }else {
            right = getItem(position + 1);
        }
        TextView leftStop = (TextView) view.findViewById(R.id.left_stop);
        TextView rightStop = (TextView) view.findViewById(R.id.right_stop);
        TextView travelTime = (TextView) view.findViewById(R.id.time_travel);


        ImageView leftImage = (ImageView) view.findViewById(R.id.left_stop_image);
        ImageView rightImage = (ImageView) view.findViewById(R.id.right_stop_image);

        // Each stop loads its own picture into the matching side of the row.
        left.loadImage(leftImage);
        right.loadImage(rightImage);
        leftStop.setText(left.name);
        rightStop.setText(right.name);

        return view;
    }
}
