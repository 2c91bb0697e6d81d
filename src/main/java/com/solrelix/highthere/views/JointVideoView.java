/*
 * VideoView that measures itself to the video's reported size and can mute or unmute playback.
 * When the video is prepared it keeps the MediaPlayer and listens for size changes. Each size
 * change stores the new width and height and redraws, and onMeasure resolves those sizes against
 * the parent's limits. mute and unmute pass a 0 to 100 amount through a logarithmic curve to that
 * stored player.
 */
package com.solrelix.highthere.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

public class JointVideoView extends VideoView implements MediaPlayer.OnVideoSizeChangedListener {

    public static final String TAG = JointVideoView.class.getName();


    /**
     * One switch for every instance's debug logging.
     */
    public static boolean IS_LOG = true;

    private MediaPlayer mMediaPlayer;

    /**
     * 100 by 100 is measured until the player reports a real size.
     */
    int mVideoWidth = 100;

    int mVideoHeight = 100;

    public static void log(String message) {
        if (IS_LOG) {
            Log.d(TAG, message);
        }
    }

    public JointVideoView(Context context) {
        super(context);
        initPlayer();
    }

    public JointVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPlayer();
    }

    public JointVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPlayer();
    }

    /**
     * The latest prepared player is kept, so a second video replaces the released one. mute and
     * unmute depend on it, so they must wait until the video is prepared.
     */
    private void initPlayer() {
        log("init?");
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                log("prepared?");

                mMediaPlayer = mp;
                mMediaPlayer.setOnVideoSizeChangedListener(JointVideoView.this);
            }
        });

        // Completion is observed but causes no action.
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize takes the spec size under EXACTLY and the smaller value under AT_MOST, so a
        // 1920-wide video under an AT_MOST 1080 spec measures 1080.
        log("on Measure ::: >>  W: " + mVideoWidth + " H: " + mVideoHeight);

        // The video's own size, within the limits the parent's measure specs set
        setMeasuredDimension(resolveSize(mVideoWidth, widthMeasureSpec), resolveSize(mVideoHeight, heightMeasureSpec));
    }

    public void mute() {
        setVolume(0);
    }

    public void unmute() {
        setVolume(100);
    }

    // Maps a 0..100 amount to a logarithmic player volume
    private void setVolume(int amount){
        final int MAX_VOLUME = 100;
        final int CURRENT_VOLUME = amount;
        // The zero guard avoids log(0), which is negative infinity; amount 0 gives
        // log(100)/log(100) and volume 0, amount 100 gives volume 1, and amount 50 gives about
        // 0.15.
        final double numerator = MAX_VOLUME - CURRENT_VOLUME > 0 ? Math.log(MAX_VOLUME - CURRENT_VOLUME) : 0;
        final double denominator = Math.log(MAX_VOLUME);
        final float volume = (float) (1 - numerator / denominator);
        mMediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        // The stored size is used the next time the view is measured.
        mVideoWidth = width;
        mVideoHeight = height;

        log("mVideoWidth: "+mVideoWidth + " width: " + width);
        log("mVideoHeight: "+mVideoHeight+ " height " + height);

        invalidate();
    }
}
