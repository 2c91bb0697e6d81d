/*
 * Shows a joint's video in a list row. The constructor finds the views, sizes the video to a 4:3
 * box from the screen width, and registers this holder for taps and player events. bindVideoHolder
 * sets the video path and shows a spinner. onPrepared then shows the first frame and the play
 * button, a tap on the button starts playback, and onCompletion rewinds and shows the button
 * again. cleanHolder resets the player.
 */
package com.solrelix.highthere.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ProgressBar;

import com.solrelix.highthere.R;
import com.solrelix.highthere.listeners.DailyJointListener;
import com.solrelix.highthere.model.JointModel;

public class VideoViewHolder extends JointViewHolder implements View.OnClickListener, MediaPlayer.OnPreparedListener,
												MediaPlayer.OnCompletionListener {

	public FastVideoView                jointVideoView  = null;
	public StyleableTextView            playBtn         = null;
	public android.widget.ProgressBar   progressBar  = null;
	public View                         mediaHolder     = null;
	public View                         progressbarHolder     = null;

	DailyJointListener                  mDailyJointListener  = null;

	public VideoViewHolder(View v) {
		super(v);
	}

	public VideoViewHolder(View v, DailyJointListener _listener, Context _ctx) {
		super(v, _listener);
		mDailyJointListener = _listener;
		mediaHolder = v.findViewById(R.id.media_content_holder);
		progressbarHolder = v.findViewById(R.id.progressbar_container);
		playBtn = (StyleableTextView) v.findViewById(R.id.play_button_label);
		jointVideoView = (FastVideoView) v.findViewById(R.id.joint_videoview);
		// Height is three quarters of the screen width, multiplied before dividing; a 1080 wide
		// screen gives 810.
		jointVideoView.getLayoutParams().height = getScreenWidth(_ctx) * 3 / 4;
		progressBar = (android.widget.ProgressBar) v.findViewById(R.id.progressbar);
		progressBar.setIndeterminate(true);
		progressBar.setProgress(0);
		progressBar.setMax(100);

		playBtn.setOnClickListener(this);
		jointVideoView.setOnCompletionListener(this);
		jointVideoView.setOnPreparedListener(this);

		mediaHolder.setOnClickListener(this);
	}

	@Override
	public void cleanHolder() {
		super.cleanHolder();
		unbind();
	}

	public void unbind(){
		// Holders built by the one-argument constructor never look up the video view, so it stays
		// null there.
		if (jointVideoView != null) {
			jointVideoView.resetPlayer();
		}
	}

	public void bindVideoHolder(JointModel joint, Context _contx){
		mediaHolder.setVisibility(View.VISIBLE);
		jointVideoView.setVisibility(View.VISIBLE);
		// The spinner stays until onPrepared hides it.
		progressbarHolder.setVisibility(View.VISIBLE);
		jointVideoView.setVideoPath(joint.getJointUrl());
		bindTextHolder(joint, _contx);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Rewinding means the next tap on play starts from the beginning.
		jointVideoView.seekTo(0);
		playBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// start and pause right away so the first frame is shown
		jointVideoView.start();
		jointVideoView.pause();
		progressbarHolder.setVisibility(View.GONE);
		playBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// With no listener, neither tap is handled, so the play button does nothing.
		if(mDailyJointListener != null){
			switch (v.getId()) {
				case R.id.media_content_holder:
					mDailyJointListener.onMediaClick(mJoint, null);
					break;
				case R.id.play_button_label:

					playVideo();

					break;
			}
		}
	}

	public void playVideo(){
		// Playback starts and the button hides only when the video is not already playing.
		if(!jointVideoView.isPlaying()){
			jointVideoView.start();
			playBtn.setVisibility(View.GONE);
		}
	}
}
