/*
 * Lets a user edit up to four profile picture slots, the first of which can hold a short video
 * instead, and keeps them in step with the server. Slot contents live in myImagesUrl, and
 * mSelected remembers which slot a click or drag started from. updatePictures notices new local
 * images through addNewImage, which starts SaveInBackground. Its Timer then runs saveUser, which
 * uploads non-S3 entries through uploadPhotosToS3 and sends the list with updateImages. Results
 * reach setState, which recolours the activity's header.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.FBPictureChooserActivity;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.model.AWS;
import com.solrelix.highthere.model.FBPicture;
import com.solrelix.highthere.model.Uploader;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.utils.FileUtils;
import com.solrelix.highthere.utils.HTPermisionManager;
import com.solrelix.highthere.utils.HighTherePrefs;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.utils.Util;
import com.solrelix.highthere.views.TextureVideoView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the click, long-click and drop listener for its own buttons and containers, so each
 * handler switches on the view id.
 */
public class EditPicturesFragment extends Fragment implements View.OnClickListener, View.OnDragListener, View.OnLongClickListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each must
     * differ from the others.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int REQUEST_FACEBOOK = 3;
    static final int REQUEST_VIDEO_CAPTURE = 4;
    /**
     * Bundle key whose value must be the User serialized as JSON; setArguments parses it.
     */
    public static final String ARG_USER = "CURRENT_USER";
    static final int REQUEST_MATERIAL_VIDEO_CAPTURE = 41;
    public static final int PLAY_VID = 1;
    public static final int SET_DATA = 0;

    public static final String TAG = "EditPicturesFragment";
    private File mImageFile;
    private Dialog mChooserDialog;
    /**
     * Index 0–3 of the slot last clicked or long-clicked. onActivityResult writes the picked image
     * there, and onDrag swaps from it.
     */
    private int mSelected;
    private User mUser;
    /**
     * Holds MAX_IMAGES entries once setArguments has run. An entry may be a remote URL, a local
     * file path, the video marker URL or the placeholder "a".
     */
    private String[] myImagesUrl;
    private ProgressDialog mProgress;
    private File videoFile;
    TextureVideoView videoView;

    /**
     * Number of slots. The four sets of button, trash, progress and container ids in
     * updatePictures, onClick and onDrag match this count.
     */
    private static final int MAX_IMAGES = 4;
    /**
     * Credentials for S3 uploads, filled asynchronously by getAWSCredentials. The field stays null
     * until that call succeeds, since failure is ignored.
     */
    private AWS mAWS;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        Gson gson = new Gson();
        mUser = gson.fromJson(args.getString(ARG_USER), User.class);
        myImagesUrl = new String[MAX_IMAGES];
        for (int i=0; i<MAX_IMAGES; i++){
            if (mUser.getImageUrls() != null && i< mUser.getImageUrls().length) {
                myImagesUrl[i] = mUser.getImageUrls()[i];
            }
            else{
                // The one-character placeholder marks an empty slot; checks elsewhere test
                // length()>1 or equals("a") to skip it.
                myImagesUrl[i] = "a";
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Either file may be null if no capture had been started before the fragment was
            // recreated.
            mImageFile = (File) savedInstanceState.getSerializable("image_file");
            videoFile = (File) savedInstanceState.getSerializable("video_file");
        }
        // Requested once per creation; uploads started before the response arrives run with a null
        // mAWS.
        getAWSCredentials();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this fragment; its result is read from these files.
        outState.putSerializable("image_file", mImageFile);
        outState.putSerializable("video_file", videoFile);
    }

    private void getAWSCredentials() {
        ApiClient.getClient().getAWS(new Callback<AWS>() {
            @Override
            public void success(AWS aws, Response response) {
                mAWS = aws;

            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        View rootView = inflater.inflate(R.layout.edit_picture_layout, null);
        // A long-click starts a drag of the slot button, and the drop lands on one of the
        // containers wired below.
        rootView.findViewById(R.id.bt_photo_1).setOnLongClickListener(this);
        rootView.findViewById(R.id.bt_photo_2).setOnLongClickListener(this);
        rootView.findViewById(R.id.bt_photo_3).setOnLongClickListener(this);
        rootView.findViewById(R.id.bt_photo_4).setOnLongClickListener(this);

        rootView.findViewById(R.id.bt_photo_1).setOnClickListener(this);
        rootView.findViewById(R.id.bt_photo_2).setOnClickListener(this);
        rootView.findViewById(R.id.bt_photo_3).setOnClickListener(this);
        rootView.findViewById(R.id.bt_photo_4).setOnClickListener(this);

        rootView.findViewById(R.id.bt_trash_1).setOnClickListener(this);
        rootView.findViewById(R.id.bt_trash_2).setOnClickListener(this);
        rootView.findViewById(R.id.bt_trash_3).setOnClickListener(this);
        rootView.findViewById(R.id.bt_trash_4).setOnClickListener(this);

        // Each container is a drop target; onDrag maps its id to a slot index.
        rootView.findViewById(R.id.containter_1).setOnDragListener(this);
        rootView.findViewById(R.id.containter_2).setOnDragListener(this);
        rootView.findViewById(R.id.containter_3).setOnDragListener(this);
        rootView.findViewById(R.id.containter_4).setOnDragListener(this);

        rootView.findViewById(R.id.bt_back_arrow).setOnClickListener(this);

        videoView = (TextureVideoView) rootView.findViewById(R.id.cropTextureView);
        videoView.setScaleType(TextureVideoView.ScaleType.CENTER_CROP);
        videoView.setOnMeets(true);
        videoView.requestFocus();
        // Playback starts as soon as the data source set in checkForVideo is prepared.
        videoView.setListener(new TextureVideoView.MediaPlayerListener() {
            @Override
            public void onVideoPrepared() {
                videoView.play();
            }

            @Override
            public void onVideoEnd() {

            }

            @Override
            public void onVideoPlaying() {

            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before onResume, so the video player is shown or hidden before updatePictures fills
        // the slots.
        checkForVideo();
        HighTherePrefs.setVideoOnStack(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // myImagesUrl is assigned only in setArguments, so it is null only if no arguments were
        // set.
        if (myImagesUrl != null) {
            updatePictures();
        }
    }

    private void updatePictures() {
        // counter counts slots holding a picture or video; lastTrashView is the trash button of
        // the last such slot.
        int counter = 0;
        View trashView = null;
        View lastTrashView = null;
        // Slot 0's spinner is hidden up front. Each iteration then shows its own slot's spinner
        // and hides it again only for an empty slot.
        ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress_1);
        progressBar.setIndeterminate(true);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setVisibility(View.INVISIBLE);

        for (int i=0; i< myImagesUrl.length; i++){
            ImageButton iv = null;
            String path = myImagesUrl[i];
            switch (i){
                case 0:
                    iv = (ImageButton) getView().findViewById(R.id.bt_photo_1);
                    progressBar = (ProgressBar)getView().findViewById(R.id.progress_1);
                    progressBar.setVisibility(View.VISIBLE);
                    trashView = getView().findViewById(R.id.bt_trash_1);
                    break;
                case 1:
                    iv = (ImageButton) getView().findViewById(R.id.bt_photo_2);
                    progressBar = (ProgressBar)getView().findViewById(R.id.progress_2);
                    progressBar.setVisibility(View.VISIBLE);
                    trashView = getView().findViewById(R.id.bt_trash_2);
                    break;
                case 2:
                    iv = (ImageButton) getView().findViewById(R.id.bt_photo_3);
                    progressBar = (ProgressBar)getView().findViewById(R.id.progress_3);
                    progressBar.setVisibility(View.VISIBLE);
                    trashView = getView().findViewById(R.id.bt_trash_3);
                    break;
                case 3:
                    iv = (ImageButton) getView().findViewById(R.id.bt_photo_4);
                    progressBar = (ProgressBar)getView().findViewById(R.id.progress_4);
                    progressBar.setVisibility(View.VISIBLE);
                    trashView = getView().findViewById(R.id.bt_trash_4);
                    break;
            }
            if (iv != null){
                iv.setEnabled(true);
                iv.setAlpha(1f);
            }

            // Remote entries: the video marker is not loaded into the button because the video
            // view covers that slot.
            if (Patterns.WEB_URL.matcher(path).matches()){
                if (!path.contains("http://assets.example/video-profile.jpg")) {
                    Picasso.with(getActivity()).load(path).fit().centerCrop().into(iv);
                }
                // A remote entry counts as filled and shows its trash button.
                trashView.setVisibility(View.VISIBLE);
                lastTrashView = trashView;
                counter++;
            } else{
                // Non-URL entries are local file paths or placeholders. Only those longer than one
                // character and not containing User.NO_PICTURE count as filled.
                Picasso.with(getActivity()).load(new File(path)).fit().centerCrop().into(iv);
                if (path.length() > 1 && !path.contains(User.NO_PICTURE)) {
                    trashView.setVisibility(View.VISIBLE);
                    lastTrashView = trashView;
                    counter++;
                } else {
                    trashView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            // Starts a save for a slot that still holds a local path.
            addNewImage(path, iv, trashView);
        }

        Log.d(TAG, "counter: " + counter);
        Log.d(TAG, "array: " + myImagesUrl.length);
        Log.d(TAG, "has Video: "+ (myImagesUrl[0].contains("http://assets.example/video-profile.jpg") ||
        myImagesUrl[1].contains("http://assets.example/video-profile.jpg")));

        // The last remaining picture can't be deleted, so with one filled slot its trash button is
        // hidden. With the video marker in slot 0 plus exactly one S3 picture, e.g. [marker,
        // s3Url, "a", "a"], counter is 2. The video's trash button stays visible and the picture's
        // is hidden.
        if( counter == 1 && lastTrashView != null){
            lastTrashView.setVisibility(View.GONE);
        } else if(counter == 2 &&
                myImagesUrl[0].contains("http://assets.example/video-profile.jpg") &&
                (myImagesUrl[1].contains(Uploader.storage()) || myImagesUrl[2].contains(Uploader.storage()) ||
                        myImagesUrl[3].contains(Uploader.storage()))){
            getView().findViewById(R.id.bt_trash_1).setVisibility(View.VISIBLE);
            lastTrashView.setVisibility(View.GONE);
        }
    }

    /**
     * The video URL is built from the current user's id through Uploader.getHash plus ".mp4".
     * While a video is shown, drag and long-click are removed from slot 0 so it cannot be swapped.
     */
    public void checkForVideo(){
        // Only slot 0 is checked for the marker, which is also the slot UploadVideo writes it
        // into.
        if (myImagesUrl != null &&
                myImagesUrl[0].contains("http://assets.example/video-profile.jpg")) {

            // The id comes from the stored current user, not from mUser.
            int userId = (int) UserHelper.getCurrentUser().getId();
            String key = Uploader.getHash(userId) + ".mp4";
            String videoURL = Uploader.storage() + "/sample-media-bucket/" + key;

            if(URLUtil.isValidUrl(videoURL)){

                ((TextView) getView().findViewById(R.id.icon_play)).setVisibility(View.VISIBLE);
                videoView.setVisibility(View.VISIBLE);
                videoView.setDataSource(videoURL);
                ImageView iv = (ImageButton) getView().findViewById(R.id.bt_photo_1);

                getView().findViewById(R.id.containter_1).setOnDragListener(null);
                iv.setOnLongClickListener(null);

                getView().findViewById(R.id.video_bg).setVisibility(View.VISIBLE);

            }
        }
        else{
            // Without a video, slot 0 gets the add-photo background, and the play icon, backdrop
            // and player are hidden.
            ImageView iv = (ImageButton) getView().findViewById(R.id.bt_photo_1);
            iv.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_add_photo));

                ((TextView) getView().findViewById(R.id.icon_play)).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.video_bg).setVisibility(View.INVISIBLE);
                videoView.setVisibility(View.INVISIBLE);
            }
    }

    /**
     * Treats a path as a new local image when it is not a valid URL, not empty, not the "a"
     * placeholder and not an amazonaws.com address. Such a slot is dimmed and disabled, and its
     * trash button is hidden. A new SaveInBackground is then started. Every qualifying slot in one
     * updatePictures pass starts its own task, and the task field keeps the last one.
     */
    public void addNewImage(String path, ImageButton iv, View trashView){

        if (!URLUtil.isValidUrl(path) && !path.isEmpty()  && !path.equals("a") && !path.contains("amazonaws.com")) {
            Log.d("Path", "not valid");
            Log.d("Path", path);
            if (iv != null && trashView != null) {
                iv.setEnabled(false);
                iv.setAlpha(0.5f);
                trashView.setVisibility(View.INVISIBLE);
                Log.d("Path", "Saving...");
                task = null;
                if (task == null) {
                    task = new SaveInBackground();
                    task.execute();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The chooser dialog's buttons also land here, because showPictureChooserDialog registers
        // this fragment on them.
        switch (v.getId()) {
            case R.id.bt_back_arrow:
                getActivity().onBackPressed();
                break;
            case R.id.bt_photo_1:
                mSelected = 0;
                // Only slot 0 passes true, the one slot that may offer video capture.
                showPictureChooserDialog(true);
                break;
            case R.id.bt_trash_1:
                deletePic(0);
                break;
            case R.id.bt_photo_2:
                mSelected = 1;
                showPictureChooserDialog(false);
                break;
            case R.id.bt_trash_2:
                deletePic(1);
                break;
            case R.id.bt_photo_3:
                mSelected = 2;
                showPictureChooserDialog(false);
                break;
            case R.id.bt_trash_3:
                deletePic(2);
                break;
            case R.id.bt_photo_4:
                mSelected = 3;
                showPictureChooserDialog(false);
                break;
            case R.id.bt_trash_4:
                deletePic(3);
                break;
            case R.id.bt_take_video:
                // These buttons exist only inside the chooser dialog, so mChooserDialog has been
                // built by the time they are clicked.
                mChooserDialog.dismiss();
                audioPermissionRequest();
                break;
            case R.id.bt_pic_camera:
                mChooserDialog.dismiss();
                cameraPermissionRequest();
                break;
            case R.id.bt_pic_album:
                mChooserDialog.dismiss();
                storagePermissionRequest();
                break;
            case R.id.bt_pic_facebook:
                mChooserDialog.dismiss();
                chooseFacebookPhoto();
                break;
            case R.id.bt_cancel:
                mChooserDialog.dismiss();
                break;
        }
    }

    /**
     * Takes the photo at once if the camera permission is held. Otherwise it asks, or shows a
     * no-permission dialog when asking is no longer allowed. A granted request continues in
     * onRequestPermissionsResult.
     */
    private void cameraPermissionRequest() {
        HTPermisionManager permisionManager = new HTPermisionManager();
        if (!permisionManager.hasPermission(HTPermisionManager.Permission.CAMERA.perm, getActivity())){
            if (permisionManager.shouldWeAsk(HTPermisionManager.Permission.CAMERA.perm)) {
                permisionManager.askForSinglePermission(getActivity(),
                        HTPermisionManager.Permission.CAMERA.perm, HTPermisionManager.CAMERA_PERMISSION_REQUEST);
            }else{
                DialogUtils.createNoPermissionDialog(getActivity(), R.string.camera_permission_unavailable).show();
            }
        } else{
            takePhoto();
        }
    }

    /**
     * Video needs both the audio and camera permissions. The no-permission dialog appears only
     * when neither may be asked for. Otherwise both are requested together, audio first, which
     * onRequestPermissionsResult relies on when reading grantResults[0] and [1].
     */
    private void audioPermissionRequest() {
        HTPermisionManager permisionManager = new HTPermisionManager();
        if ( permisionManager.hasPermission(HTPermisionManager.Permission.AUDIO.perm, getActivity())
                && permisionManager.hasPermission(HTPermisionManager.Permission.CAMERA.perm, getActivity()) ) {
            callDialog();
        } else if (!permisionManager.shouldWeAsk(HTPermisionManager.Permission.AUDIO.perm)
                && !permisionManager.shouldWeAsk(HTPermisionManager.Permission.CAMERA.perm)) {
            DialogUtils.createNoPermissionDialog(getActivity(), R.string.audio_permission_unavailable).show();
        } else{
            permisionManager.askForPermissions(getActivity(),
                    new String[]{HTPermisionManager.Permission.AUDIO.perm,
                            HTPermisionManager.Permission.CAMERA.perm}, HTPermisionManager.AUDIO_PERMISSION_REQUEST);
        }
    }

    private void storagePermissionRequest() {
        HTPermisionManager permisionManager = new HTPermisionManager();
        if (!permisionManager.hasPermission(HTPermisionManager.Permission.READ_STORAGE.perm, getActivity())){
            if (permisionManager.shouldWeAsk(HTPermisionManager.Permission.READ_STORAGE.perm)) {
                permisionManager.askForSinglePermission(getActivity(),
                        HTPermisionManager.Permission.READ_STORAGE.perm, HTPermisionManager.STORAGE_PERMISSION_REQUEST);
            }else{
                DialogUtils.createNoPermissionDialog(getActivity(), R.string.storage_permission_unavaible).show();
            }
        } else{
            choosePhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode){
            case HTPermisionManager.CAMERA_PERMISSION_REQUEST:
                // An empty grantResults, as when the request is interrupted, counts as denied.
                boolean cam = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (cam) {
                    takePhoto();
                }
                break;
            case HTPermisionManager.AUDIO_PERMISSION_REQUEST:
                // Two results are expected because audioPermissionRequest asks for audio and
                // camera in that order.
                boolean aud = (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                boolean camA = (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED);
                if (aud && camA) {
                    callDialog();
                }
                break;
            case HTPermisionManager.STORAGE_PERMISSION_REQUEST:
                boolean storage = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (storage) {
                    choosePhoto();
                }
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the player when the fragment leaves its activity; onPause only stops it.
        videoView.resetPlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.stop();
    }

    /**
     * Marks the header as saving, then has a Timer run saveUser two seconds later. doInBackground
     * returns null right away, so the framework's own onPostExecute call does nothing. The real
     * outcome arrives when saveUser calls onProgressUpdate directly, which forwards to
     * onPostExecute and setState.
     */
    private class SaveInBackground extends AsyncTask<Void, Boolean, Boolean>{

        public static final int FAIL_STATE = 2;
        public static final int SUCCESS_STATE = 1;
        public static final int SAVING_STATE = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setState(SAVING_STATE);
            Log.d(TAG, "Pre Saving");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Scheduling returns immediately; saveUser then runs on the Timer's own thread, not on
            // the AsyncTask worker.
            long delayInMillis = 2000;
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    Log.d(TAG,"On Saving");
                    saveUser();
                }

            }, delayInMillis);
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            if (values[0] != null) {
                if (values[0]){
                    Log.d(TAG,"On Progress w/ Success");
                    onPostExecute(values[0]);
                }
                else{
                    Log.d(TAG,"On Progress w/ Failed on Amazon");
                    onPostExecute(values[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            // null, the value doInBackground returns, leaves the header unchanged.
            if (bool != null) {
                if (bool){
                    Log.d(TAG,"On Post ExeSuces");
                    setState(SUCCESS_STATE);

                }else{
                    Log.d(TAG,"On Post Exe Failed");
                    setState(FAIL_STATE);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Asks for confirmation, then puts the placeholder in the slot, saves the remaining list and
     * redraws. saveUser runs here on the main thread and reports to whatever SaveInBackground is
     * held in task, if any.
     */
    private void deletePic(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.confirm_delete_pic);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing slot 0 may remove the video marker, so checkForVideo runs before saving
                // to hide the player. A save running on the timer thread finishes first.
                synchronized (EditPicturesFragment.this) {
                    myImagesUrl[position] = "a";
                }
                if (position==0){
                    checkForVideo();
                }
                saveUser();
                updatePictures();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void chooseFacebookPhoto() {
        // FBPictureChooserActivity returns its pick as JSON under EXTRA_FB_PIC, which
        // onActivityResult reads.
        Intent photoPickerIntent = new Intent(getActivity(), FBPictureChooserActivity.class);
        startActivityForResult(photoPickerIntent, REQUEST_FACEBOOK);

    }

    private void choosePhoto() {
        // ACTION_PICK limited to images; the chosen content URI comes back in data.getData().
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_GALLERY);
    }

    /**
     * Nothing happens if no camera app can handle the intent. mImageFile is created before launch
     * because the camera writes to it through EXTRA_OUTPUT. onActivityResult reads the picture
     * from this file rather than from the result intent.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            mImageFile = FileUtils.getOutputMediaFile(FileUtils.MEDIA_TYPE_IMAGE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageFile));
            startActivityForResult(takePictureIntent, REQUEST_CAMERA);

        }
    }

    private void dispatchTakeVideoIntent() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            videoFile = FileUtils.getOutputMediaFile(FileUtils.MEDIA_TYPE_VIDEO);
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
            // Quality 1 asks for high quality, and the duration limit is in seconds. The length is
            // checked again in onActivityResult.
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,3);
            startActivityForResult(takeVideoIntent,REQUEST_VIDEO_CAPTURE);
        }
    }

    /**
     * Attached to the instructions dialog from callDialog; any click DialogUtils routes here
     * starts the capture.
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

            dispatchTakeVideoIntent();
        }
    };

    private void callDialog(){
        DialogUtils.createVideoLenghtDialog(getActivity(), R.string.video_capture_3_instruction, dialogListener).show();
    }

    /**
     * Stays on screen until dismissed or until its retake action launches capture again.
     */
    private void showSnackBar(){

        Snackbar snackbar =  Snackbar
                    .make(getView(), "Video exceeds duration", Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retake, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dispatchTakeVideoIntent();
                        }
                    });

            snackbar.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Uri selectedImage;
        Bitmap bitmap;
        switch (requestCode) {
            case REQUEST_CAMERA:
                // When resultCode is not RESULT_OK there is no break, so control falls into the
                // gallery case. That case's own RESULT_OK check skips it, and it breaks.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The picture is read back from mImageFile, rotated by its orientation and
                        // squared, then written to a temp file whose path fills the selected slot.
                        // No save starts here. onResume runs next, and updatePictures hands the
                        // local path to addNewImage.
                        bitmap = Util.getImageWithOrientation(getActivity(),Uri.fromFile(mImageFile));
                        File file = Util.createTempImageFile(getActivity(), Util.toSquaredBitmap(bitmap));
                        myImagesUrl[mSelected] = file.getPath();
                    } catch (OutOfMemoryError e) {
                        Toast.makeText(getActivity(), R.string.out_of_memory, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    break;
                }
            case REQUEST_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    try {


                        // Same processing as the camera case, but from the picked content URI.
                        final Uri imageUri = data.getData();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        bitmap = Util.getImageWithOrientation(getActivity(), imageUri);
                        File file = Util.createTempImageFile(getActivity(), Util.toSquaredBitmap(bitmap));
                        myImagesUrl[mSelected] = file.getPath();
                        Log.d("FilePth", file.getPath());
                        } catch (OutOfMemoryError e) {
                        Toast.makeText(getActivity(), R.string.out_of_memory, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case REQUEST_VIDEO_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // Some camera apps return the video's URI in data. Others only write to the
                    // EXTRA_OUTPUT file, which the else branch handles.
                    if(data != null && data.getData() != null){
                        selectedImage = data.getData();
                        MediaPlayer mp = MediaPlayer.create(getActivity(), selectedImage);
                        // A video the player can't open can't be checked or sent.
                        if (mp == null) {
                            Toast.makeText(getActivity(), R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // getDuration is in milliseconds, and integer division drops the
                        // remainder. 3999 ms gives 3 and is accepted; 4000 ms gives 4 and shows
                        // the snackbar.
                        int duration = mp.getDuration();
                        mp.release();
                        if((duration / 1000) > 3){
                            showSnackBar();
                        }else{
                            // Usually a content:// address: the video is copied into a file.
                            try {
                                File vidFile = Util.createTempVideoFile(getActivity(), selectedImage);
                                UploadVideo uploadTask = new UploadVideo();
                                uploadTask.execute(vidFile);
                            } catch (IOException e) {
                                Toast.makeText(getActivity(), R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }else{
                        // Reads the file named in EXTRA_OUTPUT, which onCreate restores if the
                        // fragment was recreated.
                        selectedImage = Uri.fromFile(videoFile);
                        MediaPlayer mp = MediaPlayer.create(getActivity(), selectedImage);
                        // A video the player can't open can't be checked or sent.
                        if (mp == null) {
                            Toast.makeText(getActivity(), R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        int duration = mp.getDuration();
                        mp.release();
                        if((duration / 1000) > 3){
                            showSnackBar();
                        }else {
                            UploadVideo uploadTask = new UploadVideo();
                            uploadTask.execute(videoFile);
                        }
                    }
                }
                break;
            case REQUEST_MATERIAL_VIDEO_CAPTURE:
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getDataString() != null) {
                    String videoFilePath = data.getDataString();
                    // Only the path part of the returned URI string is used to build the file.
                    File videoFile = new File(Uri.parse(videoFilePath).getPath());
                    UploadVideo uploadTask = new UploadVideo();
                    uploadTask.execute(videoFile);
                    Log.i("video", "onActivityResult: " + videoFilePath);
                }
                break;
            case REQUEST_FACEBOOK:
                if (resultCode == Activity.RESULT_OK && data.hasExtra(FBPictureChooserActivity.EXTRA_FB_PIC)) {
                    String jsonPic = data.getStringExtra(FBPictureChooserActivity.EXTRA_FB_PIC);
                    Gson gson = new Gson();
                    FBPicture fbPic = gson.fromJson(jsonPic, FBPicture.class);
                    if (fbPic != null) {
                        Log.d(TAG, fbPic.getImageUrl());
                        // The Facebook URL is stored as is, and saveUser, run off the main thread
                        // as for a new local picture, copies it to S3 before sending the list.
                        myImagesUrl[mSelected] = fbPic.getImageUrl();
                        // A save is started here because a URL entry never qualifies in
                        // addNewImage, unlike the local paths from the camera and gallery.
                        task = new SaveInBackground();
                        task.execute();
                    }
                }
                break;
        }
    }

    /**
     * Most recent SaveInBackground, to which saveUser reports results. It is null until the first
     * save starts.
     */
    SaveInBackground task = null;

    /**
     * Synchronized on the fragment, so two calls from the timer, a swap or a delete never overlap.
     * Uploads any non-S3 entries in place, then sends the entries longer than one character joined
     * by spaces: [s3A, "a", s3B, "a"] becomes "s3A s3B". On success the user and the stored user
     * take the new list and the slots redraw. Either outcome is reported to task.
     */
    private synchronized void saveUser() {
        isSaved = false;
        final List<String> images = new ArrayList<>();
        int counter = 0;
        uploadPhotosToS3();

        for (int i = 0; i < MAX_IMAGES; i++) {
            if (!TextUtils.isEmpty(myImagesUrl[i]) && myImagesUrl[i].length()>1) {
                images.add(myImagesUrl[i]);
                Log.d("ImgURLS", myImagesUrl[i]);
            }
            // An empty-string entry reports failure to task before the list is sent, and the send
            // still goes ahead with the other entries.
            if(TextUtils.isEmpty(myImagesUrl[i]) && myImagesUrl[i].length()<1){
                counter++;
            }
        }

        if(counter > 0 && task != null){
            task.onProgressUpdate(false);
        }

        // With nothing left to send, no request is made and only a toast is shown.
        if (images.isEmpty()) {
            Toast.makeText(getActivity().getApplicationContext(),R.string.error_uploading_image,Toast.LENGTH_SHORT).show();
        } else {
            final String imagesStr = TextUtils.join(" ", images);
            ApiClient.getClient().updateImages(imagesStr, new BaseCallback() {
                @Override
                public void success(JsonElement element, Response response) {
                    // The callback may arrive after the fragment has left its activity; then
                    // nothing here runs.
                    if (isAdded()) {
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }

                        isSaved = true;
                        if(task != null) {
                            task.onProgressUpdate(isSaved);
                        }
                        Toast.makeText(getActivity(), R.string.saved, Toast.LENGTH_SHORT).show();

                        // mUser and the stored current user take the same space-joined string that
                        // was sent.
                        mUser.setImage_urls(imagesStr);
                        UserHelper.saveCurrentUser(mUser);
                        updatePictures();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }

                    isSaved = false;
                    if ( task != null ) {
                        task.onProgressUpdate(isSaved);
                    }
                }
            });
        }
    }

    /**
     * Set true only after a successful updateImages call, and reset at the start of every save.
     */
    boolean isSaved = false;

    @Override
    public boolean onDrag(View view, DragEvent event) {

        switch (event.getAction()){
            case DragEvent.ACTION_DROP:
                // The local state is the long-clicked slot button passed to startDrag. Its parent
                // is the container it sits in, so dropping it back there does nothing.
                View draggedView = (View) event.getLocalState();
                ViewGroup owner = (ViewGroup) draggedView.getParent();
                if (!view.equals(owner)) {
                    switch (view.getId()){
                        case R.id.containter_1:
                            // mSelected was set by onLongClick to the dragged slot: dragging
                            // bt_photo_3 onto containter_1 calls swap(2, 0).
                            swap(mSelected, 0);
                            break;
                        case R.id.containter_2:
                            swap(mSelected, 1);
                            break;
                        case R.id.containter_3:
                            swap(mSelected, 2);
                            break;
                        case R.id.containter_4:
                            swap(mSelected, 3);
                            break;
                    }
                    // swap has already saved; this redraws the swapped images.
                    updatePictures();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.bt_photo_1:
                mSelected = 0;
                break;
            case R.id.bt_photo_2:
                mSelected = 1;
                break;
            case R.id.bt_photo_3:
                mSelected = 2;
                break;
            case R.id.bt_photo_4:
                mSelected = 3;
                break;
        }
        ClipData data = ClipData.newPlainText("", "");
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
        view.startDrag(data, shadowBuilder, view, 0);
        return true;
    }

    /**
     * A new dialog is built on every call, aligned to the bottom and full width.
     */
    private void showPictureChooserDialog(boolean profilePic) {
        mChooserDialog = null;
        if (mChooserDialog == null) {
            mChooserDialog = new Dialog(getActivity());
            mChooserDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mChooserDialog.setContentView(R.layout.select_picture_dialog_layout);
            mChooserDialog.findViewById(R.id.bt_pic_album).setOnClickListener(this);
            mChooserDialog.findViewById(R.id.bt_pic_camera).setOnClickListener(this);
            mChooserDialog.findViewById(R.id.bt_cancel).setOnClickListener(this);
            mChooserDialog.findViewById(R.id.bt_pic_facebook).setVisibility(View.VISIBLE);
            mChooserDialog.findViewById(R.id.bt_pic_facebook).setOnClickListener(this);

            Window window = mChooserDialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.BOTTOM;
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setAttributes(wlp);
        }

        // Slots other than the first never offer video.
        if ( !profilePic) {
            mChooserDialog.findViewById(R.id.bt_take_video).setVisibility(View.GONE);
        } else {
            // The video option is shown only when the user has more than one image, or exactly one
            // plus an S3 image in slots 1–3. A user with no images yet has none of them.
            if(mUser.getImageUrls() != null && mUser.getImageUrls().length > 1) {
                mChooserDialog.findViewById(R.id.bt_take_video).setVisibility(View.VISIBLE);
                mChooserDialog.findViewById(R.id.bt_take_video).setOnClickListener(this);
            }
            else if(mUser.getImageUrls() != null && mUser.getImageUrls().length==1 && (myImagesUrl[1].contains(Uploader.storage()) || myImagesUrl[2].contains(Uploader.storage()) || myImagesUrl[3].contains(Uploader.storage()))){
                mChooserDialog.findViewById(R.id.bt_take_video).setVisibility(View.VISIBLE);
                mChooserDialog.findViewById(R.id.bt_take_video).setOnClickListener(this);
            }
        }
        Log.d(TAG, ""+(mUser.getImageUrls() == null ? 0 : mUser.getImageUrls().length));
        mChooserDialog.show();
    }

    /**
     * Exchanges two entries and saves at once on the calling thread. For example, swap(0, 2) on
     * [A, B, C, "a"] gives [C, B, A, "a"].
     */
    private synchronized void swap(int i, int j) {
        Log.d("SWAP","SWAPPING "+i+" "+j);
        String tmp = myImagesUrl[i];
        myImagesUrl[i] = myImagesUrl[j];
        myImagesUrl[j] = tmp;
        saveUser();
    }

    /**
     * Entries already on S3 and the video marker are skipped. Other valid URLs, such as a
     * Facebook picture, are uploaded from their URL, and local paths are uploaded as files.
     * Placeholders fail the length()>1 test and stay as they are.
     */
    private void uploadPhotosToS3() {
        for (int i = 0; i < myImagesUrl.length; i++) {
            String url = myImagesUrl[i];
            if (!url.contains(Uploader.storage()) && !url.contains("http://assets.example/video-profile.jpg")) {
                if (URLUtil.isValidUrl(url)) {
                    // The entry is overwritten with whatever uploadToS3 returns, so saveUser and
                    // later passes see the new value.
                    myImagesUrl[i] = Uploader.uploadToS3(mAWS, url);

                } else if (!TextUtils.isEmpty(myImagesUrl[i]) && myImagesUrl[i].length()>1){
                    File file = new File(url);
                    String newUrl = Uploader.uploadToS3(mAWS, file);
                    myImagesUrl[i] = newUrl;
                    Log.d("newURL", newUrl);
                }
            }
        }
    }

    private void setState(final int state){

        // Posted to the UI thread because callers include the Timer thread, through saveUser, and
        // the Retrofit callbacks. Nothing is shown once the user has left the screen.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                // These views belong to the activity's layout, not to this fragment's view.
                TextView title = (TextView)getActivity().findViewById(R.id.title);
                View header = getActivity().findViewById(R.id.header);
                ProgressBar progressBar = (ProgressBar)getActivity().findViewById(R.id.saving_progress_bar);
                progressBar.setIndeterminate(true);
                progressBar.setProgress(0);
                progressBar.setMax(100);
                switch (state){
                    case SaveInBackground.SAVING_STATE:
                        title.setText("Saving");
                        header.setBackgroundColor(getResources().getColor(R.color.light_blue));
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case SaveInBackground.SUCCESS_STATE:
                        title.setText("Saved");
                        header.setBackgroundColor(getResources().getColor(R.color.green_bg));
                        progressBar.setVisibility(View.INVISIBLE);
                        break;
                    case SaveInBackground.FAIL_STATE:
                        title.setText("Failed Try Again");
                        header.setBackgroundColor(getResources().getColor(R.color.red_bg));
                        progressBar.setVisibility(View.INVISIBLE);
                        // Redraws the slots, which re-enables buttons dimmed by addNewImage. Any
                        // slot still holding a local path goes through addNewImage again, which
                        // starts a new save.
                        updatePictures();
                        break;
                }
            }
        });
    }


    /**
     * Uploads a captured video off the main thread with the current mAWS. A non-empty link means
     * success: slot 0 gets the video marker, the list is saved and the player is shown. An empty
     * link shows the failed state, and null leaves the saving state as it is.
     */
    private class UploadVideo extends AsyncTask<File, String, String>{
        public static final int FAIL_STATE = 2;
        public static final int SUCCESS_STATE = 1;
        public static final int SAVING_STATE = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setState(UploadVideo.SAVING_STATE);
            Log.d(TAG, "Pre Saving");
        }

        @Override
        protected String doInBackground(final File... params) {

            // Runs on the AsyncTask worker thread; the framework delivers its result to
            // onPostExecute on the UI thread.
            return Uploader.uploadVideoToS3(mAWS,params[0]);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String videoLink = values[0];
            if (videoLink != null) {
                if (!videoLink.isEmpty()){
                    Log.d(TAG,"On Progress w/ Success");
                    onPostExecute(videoLink);
                }
                else{
                    Log.d(TAG,"On Progress w/ Failed on Amazon");
                    onPostExecute(videoLink);
                }
            }
        }

        @Override
        protected void onPostExecute(String link) {
            if (link != null) {
                if (!link.isEmpty()){
                    Log.d(TAG,"On Post ExeSuces");
                    setState(SUCCESS_STATE);

                    // The marker replaces whatever slot 0 held, so a picture there is left out of
                    // the saved list.
                    myImagesUrl[0] = "http://assets.example/video-profile.jpg";
                    saveUser();
                    // Runs after the marker is written, since checkForVideo decides from the
                    // contents of slot 0.
                    checkForVideo();

                }else{
                        Log.d(TAG,"On Post Exe Failed");
                        setState(FAIL_STATE);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
