/*
 * Shows one joint's media full screen, chosen by the joint's type from the intent: a video
 * streamed into the VideoView, or a picture loaded by Picasso into the ImageView. The activity
 * itself hears the video's prepared and error events and taps on the root and on both media views,
 * and every tap ends it. The progress view is hidden once the picture or video is ready or has
 * failed. The views are looked up before the joint is checked, so onPause, onResume and onDestroy
 * still have mVideoView when the activity finishes at once.
 */
package com.solrelix.highthere.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.model.JointModel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Full-screen media of the joint in the "joint" extra (a JointModel): its video, played over and
 * over once loaded, or else its picture. A tap anywhere or Back closes it.
 */
public class JointMediaActivity extends BaseActivity implements View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private ImageView mImageView;
    private VideoView mVideoView;
    private View mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_joint_media);

        mImageView = (ImageView) findViewById(R.id.joint_media_image);
        mVideoView = (VideoView) findViewById(R.id.joint_media_video);
        mProgressBar = findViewById(R.id.joint_media_progress);
        findViewById(R.id.joint_media_root).setOnClickListener(this);
        mImageView.setOnClickListener(this);
        mVideoView.setOnClickListener(this);

        JointModel joint = (JointModel) getIntent().getSerializableExtra("joint");
        // Without a joint there is nothing to show, and the activity closes before any media view
        // is made visible.
        if (joint == null) {
            finish();
            return;
        }

        if (joint.getType() == JointModel.VIDEO_JOINT) {
            playVideo(joint.getVideoUrl());
        } else {
            showPicture(joint.getImageUrl());
        }
    }

    private void playVideo(String videoUrl) {
        mVideoView.setVisibility(View.VISIBLE);
        // The listeners go on before the URI so that the prepared and error events of this load
        // reach this activity.
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setVideoURI(Uri.parse(videoUrl));
    }

    /**
     * An empty address shows the placeholder picture, as the joint lists do.
     */
    private void showPicture(String imageUrl) {
        mImageView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(imageUrl)) {
            mProgressBar.setVisibility(View.GONE);
            Picasso.with(this).load(R.drawable.ic_contact_picture).fit().centerInside().into(mImageView);
        } else {
            Picasso.with(this).load(imageUrl).fit().centerInside().into(mImageView, new Callback() {
                @Override
                public void onSuccess() {
                    mProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(JointMediaActivity.this, R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mProgressBar.setVisibility(View.GONE);
        // Looping is set on the player that the VideoView prepared; without it the video stops at
        // its end.
        mp.setLooping(true);
        mVideoView.start();
    }

    /**
     * Returning true keeps the system's own error dialog away; the toast says it instead.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mProgressBar.setVisibility(View.GONE);
        Toast.makeText(this, R.string.video_error, Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onPause() {
        // Only a playing video is paused; onResume's start() picks it up again.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks the video up again after a pause; before it is prepared this does nothing.
        if (mVideoView.getVisibility() == View.VISIBLE) {
            mVideoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the video player; this also runs after an early finish, on a VideoView that
        // never got a URI.
        mVideoView.stopPlayback();
        super.onDestroy();
    }
}
