/*
 * Shows one page of a paged profile gallery and, on its first page, plays a profile video in a
 * TextureVideoView. setArguments fills the page state. onViewCreated calls checkForVideo, which
 * builds the video URL from a hash of the user id and hands it to the player. The player listener
 * then swaps the spinner, play button and container background as the video prepares, plays and
 * ends. The autoPlay flag decides whether preparing starts playback at once. Every click is passed
 * to the host activity through ProfilePictureListener.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ProgressBar;

import com.solrelix.highthere.R;
import com.solrelix.highthere.listeners.ProfilePictureListener;
import com.solrelix.highthere.model.Uploader;
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.utils.ReloadCallback;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.views.TextureVideoView;

public class ProfileVideoFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "Picture Fragment";

    /**
     * mPage and mPageCount come from setArguments. Only page 0 is checked for a video, and
     * mPageCount decides how many indicator dots are shown.
     */
    private int mPage;
    private int mPageCount;
    private String mImagePath;
    private int mUserId;
    private AlertDialog mErrorDialog;
    private ProfilePictureListener mCallback;
    /**
     * When true, onVideoPrepared starts playback itself, and checkForVideo and onVideoPlaying
     * leave the container background alone.
     */
    private boolean mAutoPlay;


    ProgressBar progress;
    TextureVideoView videoView;
    View videoContainer;
    Button mPlayButton;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (ProfilePictureListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CreateProfileListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
        // The player is reset before its reference is dropped, because later callbacks cannot
        // reach it after the field is nulled.
        videoView.resetPlayer();
        videoView = null;
        Log.d(TAG, "On Detach");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The view is null before onCreateView or after it is destroyed, so the player is stopped
        // only while a view exists.
        if (getView() != null) {

            videoView.stop();
            Log.d(TAG, "On Pause");
        }
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // Missing keys give safe defaults. Page 0 with a total of 1 shows no dots, an empty image
        // path never matches the video placeholder, and autoPlay defaults to false.
        mPage = bundle.getInt("page", 0);
        mPageCount = bundle.getInt("page_total", 1);
        mImagePath = bundle.getString("image", "");
        mUserId = bundle.getInt("userId", 0);
        mAutoPlay = bundle.getBoolean("autoPlay");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.profile_video_fragment_layout, container, false);
        rootView.setOnClickListener(this);

        mPlayButton = (Button) rootView.findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(this);
        // The play button stays hidden until onVideoPrepared reports that the source can play.
        mPlayButton.setVisibility(View.INVISIBLE);

        progress = (ProgressBar) rootView.findViewById(R.id.progress);
        videoView = (TextureVideoView) rootView.findViewById(R.id.video_view);
        videoContainer = rootView.findViewById(R.id.video_container);
        videoView.setScaleType(TextureVideoView.ScaleType.CENTER_CROP);
        videoView.setOnMeets(false);
        videoView.setListener(new TextureVideoView.MediaPlayerListener() {
            @Override
            public void onVideoPrepared() {
                Log.d(TAG, "prepare?");

                // Once prepared, the video replaces the spinner that checkForVideo showed.
                videoView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.INVISIBLE);
                mPlayButton.setVisibility(View.VISIBLE);
                if (mAutoPlay) {
                    videoView.play();
                }
            }

            @Override
            public void onVideoEnd() {
                Log.d(TAG, "ended?");
                // Showing the button again at the end lets the user replay through onClick.
                mPlayButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onVideoPlaying() {
                Log.d(TAG, "playing?");
                mPlayButton.setVisibility(View.INVISIBLE);
                videoView.requestFocus();
                // Only a manually started video gets the processing drawable as its container
                // background.
                if (!mAutoPlay) {
                    videoContainer.setBackground(getActivity().getResources().getDrawable(R.drawable.processing_video));
                    Log.d(TAG, "derp?");
                }
            }
        });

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
        // This runs after onCreateView has assigned progress, videoContainer and videoView,
        // all of which checkForVideo touches.
        checkForVideo();
    }


    private void showReloadDialog(Context context) {
        if (mErrorDialog == null) {
            mErrorDialog = DialogUtils.createReloadDialog(context, R.string.reload_pics_text, new ReloadCallback() {
                @Override
                public void onReload() {

                }
            });
        }

        if (!mErrorDialog.isShowing()) {
            mErrorDialog.show();
        }
    }

    public void setPageIndicator() {
        // Four dots exist, so mPageCount must be at most 4. For example, with mPageCount 3 and
        // mPage 1 the loop shows dots 2, 1 and 0 and selects only page_1.
        int[] ids = {R.id.page_0, R.id.page_1, R.id.page_2, R.id.page_3};
        if (mPageCount > 1 && getView() != null) {
            for (int i = mPageCount - 1; i >= 0; i--) {
                View view = getView().findViewById(ids[i]);
                view.setVisibility(View.VISIBLE);
                if (i == mPage) {
                    view.setSelected(true);
                } else {
                    view.setSelected(false);
                }
            }
        }
    }

    public void checkForVideo() {
        // A video is looked for only on the first page, and only when the image path equals this
        // fixed placeholder.
        if (mPage == 0 && mImagePath.equals("http://assets.example/video-profile.jpg")) {
            Log.d(TAG, "here 1");
            int videoId = Uploader.getHash(mUserId);
            // When the hash equals this fixed value, no video is loaded and only the current
            // user's id is logged.
            if (videoId != 367) {
                Log.d(TAG, "here 2");
                // A hash of 42 gives "42.mp4", which is appended to Uploader.storage() and the
                // bucket path.
                String videoFileName = videoId + ".mp4";
                String videoURL = Uploader.storage() + "/sample-media-bucket/" + videoFileName;
                if (URLUtil.isValidUrl(videoURL)) {
                    Log.d(TAG, "here 3");
                    // Without autoplay the container starts black until playback switches it to
                    // the processing drawable.
                    if (!mAutoPlay) {
                        videoContainer.setBackgroundColor(getActivity().getResources().getColor(android.R.color.black));
                    }
                    Log.d(TAG, "here 4");
                    // The spinner stays visible until onVideoPrepared hides it.
                    progress.setVisibility(View.VISIBLE);
                    videoView.setDataSource(videoURL);
                }
            } else {
                Log.d(TAG, "off Sync: " + UserHelper.getCurrentUser().getId());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The play button starts the video, and every click, including one on the root view, also
        // reaches the host listener.
        if (v.getId() == R.id.play_button) {
            videoView.play();
        }
        mCallback.onProfilePictureClick();
    }

}
