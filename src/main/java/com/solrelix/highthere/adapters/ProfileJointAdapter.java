/*
 * Shows a user's daily joints in a RecyclerView and tells a listener whether the preferred button
 * should be shown. loadAdapterForUser fetches a key through HighThereAES, then requests up to
 * JOINT_COUNT joints. The callback parses the JSON array into mJoints, refreshes the list and
 * calls showPreffered, which decides from the first joint alone. Every view type inflates the same
 * row layout and holder.
 */
package com.solrelix.highthere.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.R;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.utils.AESCallBack;
import com.solrelix.highthere.utils.HighThereAES;
import com.solrelix.highthere.views.JointProfileViewHolder;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileJointAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Number of joints asked for in each daily-joints request.
     */
    public static final int JOINT_COUNT = 3;

    private List<JointModel> mJoints = new ArrayList<>();

    private Context mContext;
    ProfileJointAdapterListener mListener;


    public ProfileJointAdapter(Context _ctx) {
        mContext = _ctx;

    }

    private JointModel getItem(final int position) {
        return mJoints.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch, default included, inflates few_joints_item into a JointProfileViewHolder,
        // so rows look alike whatever the type.
        switch (viewType) {
            case JointModel.TEXT_JOINT:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.few_joints_item, parent, false);
                return new JointProfileViewHolder(view);
            case JointModel.IMAGE_JOINT:
                View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.few_joints_item, parent, false);
                return new JointProfileViewHolder(view1);
            case JointModel.VIDEO_JOINT:
                View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.few_joints_item, parent, false);
                return new JointProfileViewHolder(view2);
            default:
                View view3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.few_joints_item, parent, false);
                return new JointProfileViewHolder(view3);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JointModel jointModel = getItem(position);
        int type = getItemViewType(position);
        // Only the text, image and video types are bound; a row of any other type is left unbound.
        if (type == JointModel.TEXT_JOINT) {
            ((JointProfileViewHolder) (holder)).bindHolder(jointModel);
        }
        if (type == JointModel.IMAGE_JOINT) {
            ((JointProfileViewHolder) (holder)).bindHolder(jointModel);
        }
        if (type == JointModel.VIDEO_JOINT) {
            ((JointProfileViewHolder) (holder)).bindHolder(jointModel);
        }
    }

    @Override
    public int getItemCount() {
        return mJoints.size();
    }

    /**
     * Reads only the first joint. A dummy hides the button, a joint that is neither preferred nor
     * the user's own passes false, and any other joint passes true. Nothing happens when the list
     * is empty or no listener is set.
     */
    public void showPreffered() {

        if (getItemCount() > 0) {
            JointModel jointModel = getItem(0);
            if (getmListener() != null) {
                if (jointModel.isDummy()) {
                    getmListener().hidePrefButton();
                } else if (!jointModel.getPreferred() && !jointModel.isJointMine()) {
                    getmListener().handlePrefButton(false);
                } else {
                    getmListener().handlePrefButton(true);
                }
            }
        }

    }


    /**
     * With reload true the current joints are cleared before the new ones are added. With reload
     * false they are appended, so repeated loads accumulate.
     */
    public void loadAdapterForUser(final long userId, final boolean reload) {

        final HighThereAES highThereAES = new HighThereAES();

        final AESCallBack callBack = new AESCallBack() {

            @Override
            public void success(JsonElement jsonElement, Response response) {
                super.success(jsonElement, response);

                // The reply must be a top-level JSON array; getAsJsonArray throws on any other
                // shape.
                JsonArray jArray = jsonElement.getAsJsonArray();

                Gson gson = new Gson();

                List<JointModel> joints = gson.fromJson(
                        jArray, new TypeToken<List<JointModel>>() {
                        }.getType()
                );

                // An empty result is shown as a single dummy joint.
                if (joints.isEmpty()) {
                    // The dummy as first item makes showPreffered hide the preferred button.
                    joints.add(new JointModel(true));
                }

                if (reload) {
                    mJoints.clear();
                }

                mJoints.addAll(joints);

                notifyDataSetChanged();

                // Runs after the list is updated, so it reads the new first joint.
                showPreffered();

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                super.failure(retrofitError);
            }
        };

        // The callback is handed the same HighThereAES that fetches the key.
        callBack.setHighThereAES(highThereAES);

        highThereAES.setmAESListener(new HighThereAES.AESListener() {
            @Override
            public void onKeyReady(boolean isReady) {
                if (isReady) {
                    ApiClient.getClient().getDailyJointsFor(userId, JOINT_COUNT, highThereAES.getAppResult(), callBack);
                }
            }
        });


        // Fetching the key starts the chain, and the request goes out only if onKeyReady reports
        // true.
        highThereAES.getKey();


    }


    public ProfileJointAdapterListener getmListener() {
        return mListener;
    }

    public void setmListener(ProfileJointAdapterListener mListener) {
        this.mListener = mListener;
    }

    public interface ProfileJointAdapterListener {
        void handlePrefButton(boolean show);

        void hidePrefButton();
    }

}
