/*
 * Joint row that adds an image area to the text layout from JointViewHolder. The constructor makes
 * the media area and image visible and sets up a progress spinner. bindImageHolder hides the
 * spinner, lets the parent bind the text and then sizes and loads the image. Taps on the media
 * area go to the listener as a media click after the parent has handled the tap.
 */
package com.solrelix.highthere.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.solrelix.highthere.R;
import com.solrelix.highthere.listeners.DailyJointListener;
import com.solrelix.highthere.model.JointModel;

/**
 *
 * Image View Holder display the options for a postjoint with an image
 *
 */

public class ImageViewHolder extends JointViewHolder implements View.OnClickListener{

    public ImageView jointImage;

    public ProgressBar progressBar;

    public View mediaHolder;

    
    public View progressbarHolder;

    /**
     * The same listener given to the parent, kept here for the media-click callback.
     */
    DailyJointListener mDailyJointListener;

	public ImageViewHolder(View v, DailyJointListener _listener, Context _ctx) {
		super(v, _listener);
        mDailyJointListener = _listener;

		//adapt the views to local structure:
        mediaHolder = v.findViewById(R.id.media_content_holder);
        progressbarHolder = v.findViewById(R.id.progressbar_container);
        mediaHolder.setVisibility(View.VISIBLE); 
        jointImage = (ImageView) v.findViewById(R.id.joint_imageview);
        jointImage.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
        // The bar runs indeterminate; the 0 to 100 range only matters if it is later switched to
        // determinate.
        progressBar.setIndeterminate(true);
        progressBar.setProgress(0);
        progressBar.setMax(100);

        mediaHolder.setOnClickListener(this);

    }


    /**
     * The image height is three quarters of the screen width, so a 1080-pixel-wide screen gives an
     * 810-pixel-tall image; detail and list rows are sized and loaded the same way.
     */
    public void bindImageHolder(JointModel mJoint, Context _contx){
        this.mJoint=  mJoint;
        progressbarHolder.setVisibility(View.GONE);
        // The text part is bound by the parent after mJoint has been set here.
        bindTextHolder(mJoint, _contx);

        if(isDetail()){
            jointImage.getLayoutParams().height  = (getScreenWidth(_contx) * 3)/4;
            this.mJoint.loadImageWithGlide(jointImage);
        }else{

            jointImage.getLayoutParams().height  = (getScreenWidth(_contx) * 3)/4;
            this.mJoint.loadImageWithGlide(jointImage);
        }
    }

    /*
     (non-Javadoc)
      * @see com.solrelix.highthere.views.JointViewHolder#cleanHolder()
      */
     @Override    public void cleanHolder() {
         super.cleanHolder();
     }
     
	@Override
	public void onClick(View view) {
        // The parent handles its own views first; a tap on the media area then also passes the
        // joint and the image view to the listener.
        super.onClick(view);
        if(mDailyJointListener != null)
            switch (view.getId()){
            case R.id.media_content_holder:
                mDailyJointListener.onMediaClick(mJoint, jointImage);
                break;
            }
	}


}
