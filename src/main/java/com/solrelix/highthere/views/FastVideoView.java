package com.solrelix.highthere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView for list rows that are recycled: resetPlayer frees the player so the same view can
 * be given another video.
 */
public class FastVideoView extends VideoView {

    public FastVideoView(Context context) {
        super(context);
    }

    public FastVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stops playback and releases the player. The old video is forgotten too, so a surface
     * recreated later (e.g. the row scrolled back in) does not reopen it; the next setVideoPath
     * starts from a clean player.
     */
    public void resetPlayer() {
        stopPlayback();
        setVideoURI(null);
    }
}
