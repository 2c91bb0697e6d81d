/*
 * Lists suppliers with their picture, first name, story and verification badge, and routes two
 * actions. A row tap opens the user's profile through SupplierInterface. The pass button opens a
 * block dialog that gets the backing list and this adapter. In likes mode the pass button is
 * hidden.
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
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.views.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class SuppliersAdapter extends BaseAdapter {

    SupplierInterface mSupplierInterface;

    private Context mContext;
    /**
     * swapItems replaces this reference, so later addItems calls append into the list the caller
     * passed in.
     */
    private List<SuppliersModel> mObjects;
    /**
     * When true, rows hide the pass button.
     */
    private boolean isLike = false;

    public SuppliersAdapter(Context _ctx) {
        mContext = _ctx;
        mObjects = new ArrayList<>();
    }

    public void swapItems(List<SuppliersModel> suppliersModelList) {
        mObjects = suppliersModelList;
        this.notifyDataSetChanged();
    }

    public void addItems(List<SuppliersModel> suppliersModelList) {
        mObjects.addAll(suppliersModelList);
        this.notifyDataSetChanged();
    }

    public void setLike(boolean like) {
        this.isLike = like;
    }

    public boolean isLikes() {
        return isLike;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public SuppliersModel getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the supplier's own id as the row id.
        return mObjects.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused; a new row is inflated without a parent.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.suppliers_item, null, false);
        }

        final SuppliersModel supplier = getItem(position);


        CircularImageView imageView = (CircularImageView) convertView.findViewById(R.id.connection_pic);


        TextView connectionNameTV = (TextView) convertView.findViewById(R.id.tv_connection_name);


        TextView messageTV = (TextView) convertView.findViewById(R.id.tv_connection_message);

        ImageView verificationBadge = (ImageView) convertView.findViewById(R.id.verification_badge);


        TextView passBtn = (TextView) convertView.findViewById(R.id.bt_pass);

        if (isLikes()) {
            passBtn.setVisibility(View.GONE);
        }


        supplier.getUser().loadImage(imageView);

        connectionNameTV.setText(supplier.getUser().getFirst_name());
        messageTV.setText(supplier.getUser().getMy_story());

        if (supplier.getUser().getVerified()) {
            verificationBadge.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            verificationBadge.setVisibility(View.INVISIBLE);
        }

        // Listeners are set on every bind, so they capture this row's supplier and not the one a
        // recycled row showed before.
        passBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("joint", "click passed");
                // The dialog gets the backing list and this adapter, and removes the supplier
                // itself once the server has.
                DialogUtils.createBlockSupplierDialog(mContext, supplier, mObjects, SuppliersAdapter.this).show();
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row taps do nothing until a listener is set.
                if (getmSupplierInterface() != null) {
                    getmSupplierInterface().gotoProfile(supplier.getUser());
                }
            }
        });


        return convertView;
    }

    public void setmSupplierInterface(SupplierInterface _listener) {
        this.mSupplierInterface = _listener;
    }

    public SupplierInterface getmSupplierInterface() {
        return mSupplierInterface;
    }

    public interface SupplierInterface {
        void gotoProfile(User user);
    }


}
