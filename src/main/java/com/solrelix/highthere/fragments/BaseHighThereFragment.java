package com.solrelix.highthere.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.utils.ReloadCallback;
import com.solrelix.highthere.utils.UserHelper;

/**
 * Base fragment of the application.
 * <p>
 * This class is to be extended by the application's fragments so everything that is common can
 * be added here.
 */
public class BaseHighThereFragment extends Fragment {

    /**
     * Created on first need and reused afterwards, so it stays tied to the context and callback of
     * that first call.
     */
    protected AlertDialog mErrorDialog;

    /**
     * Shows the sum of unread conversation and unread HT counts on the badge, but only when hosted
     * by ProfileActivity and the view exists. A count of zero or less hides it with INVISIBLE,
     * which keeps its layout space.
     */
    public void updateBadgeCounter() {
        if (getView() == null) return;

        if (getActivity() instanceof ProfileActivity) {
            int counter = UserHelper.getUnreadConvCountUser() + UserHelper.getUnreadHTCountUser();
            TextView badgeCounter = (TextView) getView().findViewById(R.id.badge_counter);
            if (counter > 0 && badgeCounter != null) {
                badgeCounter.setText(String.valueOf(counter));
                badgeCounter.setVisibility(View.VISIBLE);
            } else if (counter <= 0 && badgeCounter != null) {
                badgeCounter.setVisibility(View.INVISIBLE);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so counts changed elsewhere show on return.
        updateBadgeCounter();
    }


    public void loadConnectionProfile(User connection, boolean connected) {
        if (getView() == null) return;

        if (getActivity() instanceof ProfileActivity) {
            ProfileActivity activity = (ProfileActivity) getActivity();
            activity.loadUserProfile(connection, connected);
        }

    }

    /**
     * Shows a dialog when on some errors, which will give the user an option to reload the page.
     *
     * @param context  - activity context
     * @param callback - callback that will be called when the user select retry
     */
    protected void showReloadDialog(Context context, ReloadCallback callback) {
        if (mErrorDialog == null) {
            mErrorDialog = DialogUtils.
                    createReloadDialog(context,
                            R.string.reload_connection,
                            callback);
        }

        if (!mErrorDialog.isShowing()) {
            mErrorDialog.show();
        }
    }

}
