package com.solrelix.highthere.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * TextureView that plays one video with a MediaPlayer. Being a TextureView it can be animated,
 * scaled and cropped like any view (see ScaleType).
 *
 * The player is prepared as soon as setDataSource is called, with or without a surface; the
 * surface is attached when the TextureView makes one available. Callers keep the view INVISIBLE
 * until onVideoPrepared, and an invisible TextureView never gets a surface, so waiting for the
 * surface before preparing would never finish.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public static final String TAG = TextureVideoView.class.getName();

    public enum ScaleType {
        /** Fills the view, cropping the video's overflowing side. */
        CENTER_CROP,
        /** Whole video inside the view, with empty bands on one side. */
        CENTER_INSIDE,
        /** Stretched to the view's size (TextureView's own behaviour). */
        FIT_XY
    }

    public interface MediaPlayerListener {
        void onVideoPrepared();
        void onVideoEnd();
        void onVideoPlaying();
    }

    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private String mSource;
    private MediaPlayerListener mListener;
    /** CENTER_CROP unless a caller asks otherwise: a stretched face looks worse than a cropped one. */
    private ScaleType mScaleType = ScaleType.CENTER_CROP;

    private boolean mPrepared = false;
    /** play() was called before the player was prepared; it starts once prepared. */
    private boolean mPlayWhenPrepared = false;
    private boolean mOnMeets = false;

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    public TextureVideoView(Context context) {
        super(context);
        init();
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setSurfaceTextureListener(this);
    }

    public void setListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
        updateTransform();
    }

    /**
     * true where the video starts on its own as a preview (the meet-people card and the user's
     * own video on the edit-pictures screen): it plays muted. false (the profile video the user
     * starts with the play button) plays with sound.
     */
    public void setOnMeets(boolean onMeets) {
        mOnMeets = onMeets;
        applyVolume();
    }

    /**
     * Drops any previous video and prepares this one; onVideoPrepared follows when it is ready.
     */
    public void setDataSource(String path) {
        releasePlayer();
        mSource = path;
        openVideo();
    }

    /**
     * Starts or resumes playback, from the beginning after the video ended or was stopped. Before
     * the player is prepared the call is remembered and playback starts once it is.
     */
    public void play() {
        if (mMediaPlayer == null || !mPrepared) {
            mPlayWhenPrepared = mSource != null;
            return;
        }
        if (mMediaPlayer.isPlaying()) return;

        mMediaPlayer.start();
        if (mListener != null) {
            mListener.onVideoPlaying();
        }
    }

    /**
     * Stops playback and rewinds, keeping the player prepared so play() can start it again.
     * Interrupting a playing video reports onVideoEnd, so callers show their play button again.
     */
    public void stop() {
        mPlayWhenPrepared = false;
        if (mMediaPlayer == null || !mPrepared) return;

        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mMediaPlayer.seekTo(0);
            if (mListener != null) {
                mListener.onVideoEnd();
            }
        } else {
            mMediaPlayer.seekTo(0);
        }
    }

    /**
     * Releases the player and forgets the video; the view can then be given a new one.
     */
    public void resetPlayer() {
        releasePlayer();
        mSource = null;
    }

    private void openVideo() {
        if (mSource == null) return;

        MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        if (mSurface != null) {
            player.setSurface(mSurface);
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                if (mListener != null) {
                    mListener.onVideoPrepared();
                }
                if (mPlayWhenPrepared) {
                    mPlayWhenPrepared = false;
                    play();
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                mVideoWidth = width;
                mVideoHeight = height;
                updateTransform();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mListener != null) {
                    mListener.onVideoEnd();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "Playback error " + what + "/" + extra + " for " + mSource);
                // Handled here: no completion callback follows an error.
                return true;
            }
        });
        try {
            player.setDataSource(mSource);
            applyVolume();
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.e(TAG, "Cannot open " + mSource, e);
            releasePlayer();
        }
    }

    private void releasePlayer() {
        mPrepared = false;
        mPlayWhenPrepared = false;
        mVideoWidth = 0;
        mVideoHeight = 0;
        if (mMediaPlayer != null) {
            // release also drops the player's listeners, so no callback of the old video arrives.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void applyVolume() {
        if (mMediaPlayer != null) {
            float volume = mOnMeets ? 0f : 1f;
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * TextureView stretches the video over the whole view; this matrix undoes that stretch as
     * the scale type asks, scaling about the view's centre.
     */
    private void updateTransform() {
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        if (viewWidth == 0 || viewHeight == 0 || mVideoWidth == 0 || mVideoHeight == 0) return;

        Matrix matrix = new Matrix();
        if (mScaleType != ScaleType.FIT_XY) {
            float scaleX = viewWidth / mVideoWidth;
            float scaleY = viewHeight / mVideoHeight;
            float scale = mScaleType == ScaleType.CENTER_CROP
                    ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
            matrix.setScale(mVideoWidth * scale / viewWidth, mVideoHeight * scale / viewHeight,
                    viewWidth / 2f, viewHeight / 2f);
        }
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTransform();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        updateTransform();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Nothing can be shown any more (the view left its window): playback stops and the
        // player is detached from the dying surface. It stays prepared for a new surface.
        stop();
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
