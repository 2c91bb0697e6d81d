/*
 * Shows one page of a profile picture pager and forwards a tap on the page to the host's
 * ProfilePictureListener. The page index, page count, image path and user id arrive as arguments.
 * onViewCreated loads the image with Glide, using the contact placeholder when the path is empty
 * or contains User.NO_PICTURE. onStop clears the image, and onStart reloads it if it is still
 * cleared. onResume marks the current page among up to four indicator dots when there is more than
 * one page.
 */
package com.solrelix.highthere.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.solrelix.highthere.R;
import com.solrelix.highthere.listeners.ProfilePictureListener;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.utils.ReloadCallback;

public class ProfilePictureFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "Picture Fragment";
	private ProfilePictureListener mCallback;
	/**
	 * Zero-based index of this page within the pager.
	 */
	private int mPage;
	private String mImagePath;
	/**
	 * Total number of pages; the default of 1 hides the indicator dots.
	 */
	private int mPageCount;
	ImageView imageView;
	ProgressBar progress;
    private int mUserId;

    /**
     * Built on the first failed-load prompt and reused after that.
     */
    private AlertDialog mErrorDialog;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// The host must implement ProfilePictureListener; otherwise attach fails with the
			// activity named in the message.
			mCallback = (ProfilePictureListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CreateProfileListener");
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// A page that comes back after onStop cleared it loads its image again.
		if (imageView != null && imageView.getDrawable() == null) {
			setImage();
		}
	}

	@Override
	public void onStop() {
		// Detaches the drawable's callback and clears the image on stop, so the stopped page no
		// longer holds its bitmap; onStart loads it again.
		clean();
		super.onStop();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallback = null;
	}


	private void clean() {
		if (imageView != null) {
			Drawable d = imageView.getDrawable();
			if (d != null)
				d.setCallback(null);
			imageView.setImageDrawable(null);
		}
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Defaults when a key is missing: page 0, one page in total, an empty image path and user
		// id 0.
		mPage = args.getInt("page", 0);
		mPageCount = args.getInt("page_total", 1);
		mImagePath = args.getString("image", "");
        mUserId = args.getInt("userId", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.profile_picture_fragment_layout, container, false);
		rootView.setOnClickListener(this);

		imageView = (ImageView) rootView.findViewById(R.id.iv_profile_pic);
		progress = (ProgressBar) rootView.findViewById(R.id.progress);
        // The progress bar starts hidden.
        progress.setVisibility(View.GONE);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		setPageIndicator();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        setImage();
	}

    private void setImage() {
        // Skipped when there is no view yet, since Glide needs imageView from onCreateView.
        if (getView() != null) {
            if (TextUtils.isEmpty(mImagePath) || mImagePath.contains(User.NO_PICTURE)) {
                Glide.with(this)
                        .load(R.drawable.ic_contact_picture)
                        .into(imageView);
            } else {
                Glide.with(this).load(mImagePath).centerCrop().into(imageView);
            }
        }
    }

    private void showReloadDialog(final Context context) {
        // The dialog's reload action calls setImage again, and show() is skipped while the dialog
        // is already visible.
        if (mErrorDialog == null) {
            mErrorDialog = DialogUtils.createReloadDialog(context, R.string.reload_pics_text, new ReloadCallback() {
                @Override
                public void onReload() {
                    setImage();
                }
            });
        }
        if(mErrorDialog.isShowing() == false ) {
            mErrorDialog.show();
        }
    }

    public void setPageIndicator() {
		// The four dot ids cover page indices 0 to 3. Example: a count of 3 and a page of 1 makes
		// page_0 to page_2 visible with only page_1 selected; page_3 is left as it was.
		int[] pages = { R.id.page_0, R.id.page_1, R.id.page_2, R.id.page_3 };
        if (mPageCount > 1 && getView() != null) {
            for (int i = mPageCount - 1; i >= 0; i--) {
                View pageIcon = getView().findViewById(pages[i]);

                pageIcon.setVisibility(View.VISIBLE);
                if (i == mPage) {
                    pageIcon.setSelected(true);
                } else {
                    pageIcon.setSelected(false);
                }
            }
        }
	}

	@Override
	public void onClick(View v) {
		// A tap anywhere on the page root goes to the host listener.
		mCallback.onProfilePictureClick();
	}

}
