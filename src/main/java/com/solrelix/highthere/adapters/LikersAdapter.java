/*
 * Shows a list of SuppliersModel entries, one row per liker, with the user's picture, first name,
 * story and verification badge, and the pass button hidden. swapItems replaces the list and
 * addItems appends to it, and both refresh the view. Tapping a row hands that row's user to
 * LikersInterface.gotoProfile when an implementation is set.
 */
package com.solrelix.highthere.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.model.SuppliersModel;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.views.CircularImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The Adapter class for the likers list
 */
public class LikersAdapter extends BaseAdapter {

    private Context mContext;
    private List<SuppliersModel> mObjects;
    LikersInterface mLikeInterface;

    public LikersAdapter(Context _ctx) {
        mContext = _ctx;
        mObjects = new ArrayList<>();
    }

    public void swapItems(List<SuppliersModel> suppliersModelList) {
        // Keeps the caller's list as is, so a later addItems appends into that same list.
        this.mObjects = suppliersModelList;
        notifyDataSetChanged();
    }

    public void addItems(List<SuppliersModel> suppliersModelList) {
        this.mObjects.addAll(suppliersModelList);
        notifyDataSetChanged();
    }



    public void setmLikeInterface(LikersInterface mLikeInterface) {
        this.mLikeInterface = mLikeInterface;
    }

    public LikersInterface getmLikeInterface() {
        return mLikeInterface;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public SuppliersModel getItem(int i) {
        return mObjects.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids come from each model's id rather than its position.
        return mObjects.get(i).getId();
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {
        // Inflates only when no recycled row is offered.
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.suppliers_item, null, false);
        }
        final SuppliersModel supplier = getItem(position);
        CircularImageView imageView = (CircularImageView) view.findViewById(R.id.connection_pic);
        TextView connectionNameTV = (TextView) view.findViewById(R.id.tv_connection_name);
        TextView messageTV = (TextView) view.findViewById(R.id.tv_connection_message);
        ImageView verificationBadge = (ImageView) view.findViewById(R.id.verification_badge);
        TextView passTV = (TextView) view.findViewById(R.id.bt_pass);
        // The shared supplier row layout has a pass button this list never shows.
        passTV.setVisibility(View.GONE);
        supplier.getUser().loadImage(imageView);
        connectionNameTV.setText(supplier.getUser().getFirst_name());
        messageTV.setText(supplier.getUser().getMy_story());

        if (supplier.getUser().getVerified()) {
            verificationBadge.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the badge's space in the layout, unlike GONE.
            verificationBadge.setVisibility(View.INVISIBLE);
        }
        // A new listener is set on every bind, capturing this position's supplier, so a recycled
        // row opens the user it currently shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Tap", "onClick() called with: " + supplier.getUser().getFirst_name());
                // Does nothing when no LikersInterface has been set.
                if (mLikeInterface != null) mLikeInterface.gotoProfile(supplier.getUser());

            }
        });

        return view;
    }

    /**
     * Callback the hosting screen implements to open a liker's profile.
     */
    public interface LikersInterface {
        void gotoProfile(User user);
    }
}
