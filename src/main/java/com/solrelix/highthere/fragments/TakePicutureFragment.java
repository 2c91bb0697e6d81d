/*
 * Runs the account-creation step where the user sets a profile photo and then, optionally, a clip
 * of up to 3 seconds. A photo comes from the camera or the gallery after runtime-permission
 * checks. It is squared, written to a temp file and uploaded by SaveInBackground, whose outcome
 * reaches the server through updatePicture and the on-screen header through setState. The video
 * button appears only after a photo save succeeds. A clip longer than 3 seconds brings up a retake
 * snackbar; otherwise UploadVideo sends it with the user id fetched in onViewCreated and then
 * opens the edit-info screen. Upload credentials are fetched in onCreate and kept in mAWS, which
 * both upload tasks share.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.CreateAccountEditInfoActivity;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.model.AWS;
import com.solrelix.highthere.model.Uploader;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.utils.FileUtils;
import com.solrelix.highthere.utils.HTPermisionManager;
import com.solrelix.highthere.utils.HighThereAES;
import com.solrelix.highthere.utils.UserAESCallback;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.utils.Util;
import com.solrelix.highthere.views.CircularImageView;
import com.solrelix.highthere.views.StyleableButton;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TakePicutureFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "TAKE_PICTURE_FRAG";
    /**
     * Request code for the plain video capture intent; onActivityResult checks the clip length
     * before uploading it.
     */
    static final int REQUEST_VIDEO_CAPTURE = 4;
    /**
     * Permission request codes, matched in onRequestPermissionsResult; 101 covers the audio and
     * camera pair asked for together.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;
    private static final int MY_PERMISSIONS_REQUEST_AUDIO = 101;
    /**
     * Results with this code are handled by reading the returned data string as a file path and
     * uploading that file directly, with no length check.
     */
    public static final int REQUEST_MATERIAL_VIDEO_CAPTURE = 41;
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    /**
     * Output path handed to the camera app before capture; onActivityResult reads the photo back
     * from it, so it is kept across recreation.
     */
    private File mImageFile;
    /**
     * Made visible by updatePicture once the server accepts the image.
     */
    StyleableButton nextButton;
    /**
     * Built lazily in onResume and dismissed with a null check by the user fetch callbacks and the
     * camera error paths.
     */
    private ProgressDialog mProgress;
    private File videoFile;
    /**
     * Null until the credential call succeeds; both upload tasks pass it on as it is, and a failed
     * fetch leaves it unchanged.
     */
    private AWS mAWS;
    /**
     * Filled by the user fetch in onViewCreated and 0 until then; it becomes the id of the video
     * upload.
     */
    int userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State is restored before anything else so that a camera result arriving after recreation
        // can still find its output file.
        if (savedInstanceState != null) {
            mImageFile = (File) savedInstanceState.getSerializable("image_file");
            videoFile = (File) savedInstanceState.getSerializable("video_file");
        }

        // Runs on every creation, including recreation; the failure branch does nothing, so mAWS
        // keeps its previous value.
        getAWSCredentials();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this fragment; its result is read from these files.
        outState.putSerializable("image_file", mImageFile);
        outState.putSerializable("video_file", videoFile);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Kept across resumes so that only one dialog is ever built for the fragment's life.
        if (mProgress == null) {
            mProgress = new ProgressDialog(getActivity());
            mProgress.setMessage(getString(R.string.loading));
        }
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.picture_time_layout, null);
        rootView.findViewById(R.id.bt_take_video).setOnClickListener(this);
        // Hidden until a photo upload succeeds; SaveInBackground.onPostExecute makes it visible.
        rootView.findViewById(R.id.bt_take_video).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.bt_pick_photo).setOnClickListener(this);
        nextButton = (StyleableButton) rootView.findViewById(R.id.bt_next);
        nextButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The key is obtained asynchronously; the user fetch starts only when onKeyReady reports
        // true, using the key object's result, and the callback is given the same HighThereAES
        // instance.
        final HighThereAES highThereAES = new HighThereAES();
        final UserAESCallback callBack = new UserAESCallback() {
            @Override
            public void success(User user, Response response) {
                super.success(user, response);
                if (mProgress != null) {
                    mProgress.dismiss();
                }

                // The id is turned into text and parsed back to an int, so an id of 42 becomes
                // "42" and then 42; a non-numeric id would throw NumberFormatException.
                userId = Integer.valueOf(user.getId()+"");
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                if (mProgress != null) {
                    mProgress.dismiss();
                }
            }
        };

        callBack.setHighThereAES(highThereAES);
        highThereAES.setmAESListener(new HighThereAES.AESListener() {
            @Override
            public void onKeyReady(boolean status) {
                if (status) {
                    ApiClient.getClient().getUserAsync(highThereAES.getAppResult(), callBack);
                }
            }
        });
        // Called after the listener is registered so that onKeyReady has somewhere to report.
        highThereAES.getKey();


    }

    @Override
    public void onClick(View view) {

        // One listener serves both the fragment's buttons and the chooser dialog's buttons; each
        // chooser case dismisses the dialog before acting.
        switch (view.getId()) {
            case R.id.bt_next:
                showEditProfileInformation();
                break;
            case R.id.bt_take_video:
                // Reads the cached current user, so a photo must have been saved before any video
                // can be recorded.
                if (!UserHelper.getCurrentUser().hasImages()) {
                    Toast.makeText(getActivity(), "Must add a Picture first", Toast.LENGTH_SHORT).show();
                } else {
                    videoPermissionRequest();
                }
                break;
            case R.id.bt_pic_camera:
                // mChooserDialog is set here, because these button ids only exist inside that
                // dialog, which registers this fragment as its listener.
                mChooserDialog.dismiss();
                requestCameraPermision();

                break;
            case R.id.bt_pic_album:
                mChooserDialog.dismiss();
                storagePermissionRequest();

                break;
            case R.id.bt_cancel:
                mChooserDialog.dismiss();
                break;
            case R.id.bt_pick_photo:
                showPictureChooserDialog();
                break;
        }
    }


    private void storagePermissionRequest() {
        HTPermisionManager permisionManager = new HTPermisionManager();
        // Three outcomes: permission already held opens the picker; a permission that may still be
        // asked for is requested, with the answer arriving in onRequestPermissionsResult;
        // otherwise a dialog explains that the permission is unavailable.
        if (!permisionManager.hasPermission(HTPermisionManager.Permission.READ_STORAGE.perm, getActivity())) {
            if (permisionManager.shouldWeAsk(HTPermisionManager.Permission.READ_STORAGE.perm)) {
                permisionManager.askForSinglePermission(getActivity(), HTPermisionManager.Permission.READ_STORAGE.perm, HTPermisionManager.STORAGE_PERMISSION_REQUEST);
            } else {
                DialogUtils.createNoPermissionDialog(getActivity(), R.string.storage_permission_unavaible).show();
            }
        } else {
            choosePhoto();
        }


    }

    private void requestCameraPermision() {
        HTPermisionManager permisionManager = new HTPermisionManager();
        if (!permisionManager.hasPermission(HTPermisionManager.Permission.CAMERA.perm, getActivity())) {
            Log.i(TAG, "cameraPermissionRequest: no permission");
            if (permisionManager.shouldWeAsk(HTPermisionManager.Permission.CAMERA.perm)) {
                Log.i(TAG, "cameraPermissionRequest: asking");
                permisionManager.askForSinglePermission(getActivity(), HTPermisionManager.Permission.CAMERA.perm, MY_PERMISSIONS_REQUEST_CAMERA);
            } else {
                Log.i(TAG, "cameraPermissionRequest:  Previously denied FeelsBadMan");
                DialogUtils.createNoPermissionDialog(getActivity(), R.string.camera_permission_unavailable).show();
            }
        } else {
            takePhoto();
        }


    }

    private void videoPermissionRequest() {
        HTPermisionManager permisionManager = new HTPermisionManager();
        // Both permissions are needed. If either one may still be asked for, the pair is requested
        // under one code, so the grant results come back in the order audio, then camera.
        if (!permisionManager.hasPermission(HTPermisionManager.Permission.AUDIO.perm, getActivity())
                || !permisionManager.hasPermission(HTPermisionManager.Permission.CAMERA.perm, getActivity())) {
            if (permisionManager.shouldWeAsk(HTPermisionManager.Permission.AUDIO.perm) ||
                    permisionManager.shouldWeAsk(HTPermisionManager.Permission.CAMERA.perm)) {
                String[] pers = {HTPermisionManager.Permission.AUDIO.perm, HTPermisionManager.Permission.CAMERA.perm};
                permisionManager.askForPermissions(getActivity(), pers, MY_PERMISSIONS_REQUEST_AUDIO);
            } else {
                DialogUtils.createNoPermissionDialog(getActivity(), R.string.audio_permission_unavailable).show();
            }
        } else {
            callDialog();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        boolean permissionGranted;
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial, and nothing happens.
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    takePhoto();
                }
                break;
            case MY_PERMISSIONS_REQUEST_AUDIO:
                // Both entries are required; index 0 is audio and index 1 is camera, following the
                // order of pers in videoPermissionRequest.
                permissionGranted = grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean grantedCam = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;

                if (permissionGranted && grantedCam) {
                    callDialog();
                }
                break;
            // This must match the code passed in storagePermissionRequest.
            case HTPermisionManager.STORAGE_PERMISSION_REQUEST:
                // storage permission request
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    choosePhoto();
                }
                break;
        }
    }

    private void callDialog() {
        // The dialog's button runs dialogListener, which starts the capture, so the instructions
        // are always shown before recording.
        DialogUtils.createVideoLenghtDialog(getActivity(), R.string.video_capture_3_instruction, dialogListener)
                .show();

    }


    /**
     * Initialised when the fragment is constructed, so it is ready by the time callDialog passes
     * it on.
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dispatchTakeVideoIntent();
        }
    };

    private void showSnackBar() {
        // The snackbar stays until the user acts; retake starts a fresh capture, which picks a new
        // output file.
        Snackbar snackbar = Snackbar
                .make(getView(), "Video exceeds duration", Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retake, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dispatchTakeVideoIntent();
                    }
                });
        snackbar.show();
    }

    private void choosePhoto() {
        // The picked image comes back as data.getData() under REQUEST_GALLERY.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_GALLERY);
    }

    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // A new file is chosen for each capture and passed as a file URI; if no camera app
        // resolves the intent, the field is still replaced but nothing is started.
        mImageFile = FileUtils.getOutputMediaFile(FileUtils.MEDIA_TYPE_IMAGE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageFile));

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_CAMERA);
        }
    }

    private void dispatchTakeVideoIntent() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);



        // The output file is created only when some app can handle the intent. Quality 1 asks for
        // high quality, and the 3-second limit is only a request to the camera app, so
        // onActivityResult checks the length again.
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            videoFile = FileUtils.getOutputMediaFile(FileUtils.MEDIA_TYPE_VIDEO);
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 3); //3 seconds
            startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
        }
    }

    Dialog mChooserDialog;

    private void showPictureChooserDialog() {

        // Built once and reused; its window is pinned to the bottom of the screen at full width
        // and wraps its content in height.
        if (mChooserDialog == null) {
            mChooserDialog = new Dialog(getActivity());
            mChooserDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mChooserDialog.setContentView(R.layout.select_picture_dialog_layout);
            mChooserDialog.findViewById(R.id.bt_pic_album).setOnClickListener(this);
            mChooserDialog.findViewById(R.id.bt_pic_camera).setOnClickListener(this);
            mChooserDialog.findViewById(R.id.bt_cancel).setOnClickListener(this);

            Window window = mChooserDialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.gravity = Gravity.BOTTOM;
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setAttributes(wlp);
        }

        // The dialog layout also holds a video button, which is hidden every time the chooser
        // opens.
        mChooserDialog.findViewById(R.id.bt_take_video).setVisibility(View.GONE);
        mChooserDialog.findViewById(R.id.bt_take_video).setVisibility(View.GONE);


        mChooserDialog.show();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CAMERA:
                // A cancelled capture does nothing. On success the photo is read back from
                // mImageFile, rotated upright, cropped square and written to a new temp file,
                // which is what gets uploaded.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Bitmap bitmap = Util.getImageWithOrientation(
                                getActivity(), Uri.fromFile(mImageFile));
                        File images = Util.createTempImageFile(getActivity(), Util.toSquaredBitmap(bitmap));
                        // A new task is needed each time because an AsyncTask runs only once; the
                        // task field is what updatePicture reports back to.
                        task = null;
                        task = new SaveInBackground();
                        task.execute(images);
                    } catch (OutOfMemoryError e) {
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                        Toast.makeText(getActivity(), R.string.out_of_memory, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case REQUEST_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // A missing data intent throws here, and the generic catch turns that into
                        // an error toast.
                        Uri selectedImage = data.getData();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap bitmap = Util.getImageWithOrientation(getActivity(), selectedImage);
                        File images = Util.createTempImageFile(getActivity(), Util.toSquaredBitmap(bitmap));
                        task = null;
                        task = new SaveInBackground();
                        task.execute(images);
                    } catch (OutOfMemoryError e) {
                        Toast.makeText(getActivity(), R.string.out_of_memory, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case REQUEST_VIDEO_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {

                    // getDuration is in milliseconds and the division drops the remainder, so 3999
                    // ms gives 3 and is accepted, while 4000 ms gives 4 and brings up the retake
                    // snackbar.
                    int duration;
                    // Prefer the URI the camera app returned. The video is copied from it, as it
                    // is usually a content:// address, into the file to upload.
                    if (data != null && data.getData() != null) {
                        Uri vidUri = data.getData();
                        // MediaPlayer.create returns null when the clip can't be opened.
                        MediaPlayer mp = MediaPlayer.create(getActivity(), vidUri);
                        // A video the player can't open can't be checked or sent.
                        if (mp == null) {
                            Toast.makeText(getActivity(), R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        duration = mp.getDuration();
                        // The player is released as soon as the length is known, before any early
                        // return.
                        mp.release();
                        if (duration / 1000 > 3) {
                            showSnackBar();
                            return;
                        }
                        File video;
                        try {
                            video = Util.createTempVideoFile(getActivity(), vidUri);
                        } catch (IOException e) {
                            Toast.makeText(getActivity(), R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        UploadVideo uploadTask = new UploadVideo();
                        uploadTask.execute(video);
                    } else { // no URI returned, use the file passed as output
                        // With no URI returned, this depends on videoFile, which is restored from
                        // saved state if the fragment was recreated during capture.
                        Uri vidUri = Uri.fromFile(videoFile);
                        MediaPlayer mp = MediaPlayer.create(getActivity(), vidUri);
                        // A video the player can't open can't be checked or sent.
                        if (mp == null) {
                            Toast.makeText(getActivity(), R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        duration = mp.getDuration();
                        mp.release();
                        if (duration / 1000 > 3) {
                            showSnackBar();
                            return;
                        }
                        UploadVideo uploadTask = new UploadVideo();
                        uploadTask.execute(videoFile);
                    }

                }

                break;
            case REQUEST_MATERIAL_VIDEO_CAPTURE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.getDataString() != null) {
                        String vidUrl = data.getDataString();

                        File vidFile = new File(Uri.parse(vidUrl).getPath());
                        UploadVideo uploadTask = new UploadVideo();
                        uploadTask.execute(vidFile);

                        Log.i("video", "onActivityResult: " + vidUrl);
                    }

                }
                break;
        }
    }

    /**
     * The most recent photo upload task; updatePicture reports its result to it.
     */
    SaveInBackground task;

    /**
     * Photo upload task: its boolean progress and result values stand for success or failure of
     * the whole save.
     */
    private class SaveInBackground extends AsyncTask<File, Boolean, Boolean> {
        public static final int SAVING_STATE = 0;
        public static final int SUCCESS_STATE = 1;
        public static final int FAIL_STATE = 2;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "Pre Saving");
            // setState posts to the UI thread, so the header shows Saving before the upload
            // begins.
            setState(SAVING_STATE);
        }

        @Override
        protected Boolean doInBackground(final File... params) {
            // Only the first file is used.
            final File file = params[0];
            // upload after a delay on a timer thread; the result is reported through updatePicture
            long saveTime = 2000;
            // The upload runs on a Timer thread 2000 ms later; doInBackground returns null at
            // once, and its outcome arrives afterwards through updatePicture.
            Timer savingDelay = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "On Saving");
                    updatePicture(Uploader.uploadToS3(mAWS, file));
                }
            };
            savingDelay.schedule(timerTask, saveTime);

            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            // A null value is ignored; true and false are both passed to onPostExecute and differ
            // only in the log line.
            if (values[0] != null) {
                if (values[0]) {
                    Log.d(TAG, "On Progress w/ Success");
                    onPostExecute(values[0]);
                } else {
                    Log.d(TAG, "On Progress w/ Failed on Amazon");
                    onPostExecute(values[0]);
                }

            }

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Null is what doInBackground returns, so the framework's own call to this method
            // changes nothing.
            if (aBoolean != null) {
                if (aBoolean) {
                    Log.d(TAG, "On Post Exe Success");
                    setState(SUCCESS_STATE);
                    // Views are looked up through the activity, so the fragment must still be
                    // attached.
                    CircularImageView image = (CircularImageView) getActivity()
                            .findViewById(R.id.bt_pick_photo);
                    // Shows the newly saved image on the photo button.
                    UserHelper.getCurrentUser().loadImage(image);
                    final ImageButton button = (ImageButton) getActivity()
                            .findViewById(R.id.bt_take_video);
                    button.setVisibility(View.VISIBLE);

                } else {
                    Log.d(TAG, "On Post Exe Failed");
                    setState(FAIL_STATE);
                }
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            //Do Nothing
        }
    }

    /**
     * An empty or null URL is reported as a failure at once. Otherwise the server is asked to
     * store it; on success the URL is also set on the cached user, the user is saved locally,
     * success is reported and the next button appears.
     */
    private void updatePicture(final String pic_url) {
        if (TextUtils.isEmpty(pic_url)) {
            task.onProgressUpdate(false);
        } else {

            final User user = UserHelper.getCurrentUser();
            ApiClient.getClient().updateImages(pic_url, new BaseCallback() {

                @Override
                public void success(JsonElement jsonObject, Response response) {
                    // A success that arrives after detaching is dropped, and the task is never
                    // told.
                    if (isAdded()) {
                        FlurryAgent.logEvent("Create Account: Photo captured");
                        user.setImage_urls(pic_url);
                        UserHelper.saveCurrentUser(user);

                        task.onProgressUpdate(true);
                        nextButton.setVisibility(View.VISIBLE);

                    }


                }

                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    if (isAdded()) {
                        task.onProgressUpdate(false);
                    }
                }
            });
        }
    }

    /**
     * Finishing the host activity means back navigation doesn't return to this step.
     */
    private void showEditProfileInformation() {
        Intent intent = new Intent(getActivity(), CreateAccountEditInfoActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Safe to call from any thread because the work is posted to the UI thread; every view is
     * found in the activity's layout, so that layout must contain these ids.
     */
    private void setState(final int state) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView title = (TextView) getActivity().findViewById(R.id.title);
                View header = getActivity().findViewById(R.id.header);
                ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.saving_progress_bar);
                ImageButton camera = (ImageButton) getActivity().findViewById(R.id.bt_take_video);
                CircularImageView gallery = (CircularImageView) getActivity().findViewById(R.id.bt_pick_photo);


                // Each state resets the bar to indeterminate with a range of 0 to 100.
                progressBar.setIndeterminate(true);
                progressBar.setProgress(0);
                progressBar.setMax(100);
                switch (state) {
                    case SaveInBackground.SAVING_STATE:
                        title.setText("Saving");
                        header.setBackgroundColor(getResources().getColor(R.color.light_blue));
                        progressBar.setVisibility(View.VISIBLE);

                        // While saving, both buttons are disabled so that a second upload can't
                        // start.
                        camera.setEnabled(false);
                        gallery.setEnabled(false);
                        break;
                    case SaveInBackground.SUCCESS_STATE:
                        title.setText("Saved");
                        header.setBackgroundColor(getResources().getColor(R.color.green_bg));
                        progressBar.setVisibility(View.INVISIBLE);
                        camera.setEnabled(true);
                        // After a successful save the photo button stays disabled and only the
                        // video button is enabled.
                        gallery.setEnabled(false);
                        break;
                    case SaveInBackground.FAIL_STATE:
                        title.setText("Failed Try Again");
                        header.setBackgroundColor(getResources().getColor(R.color.red_bg));
                        progressBar.setVisibility(View.INVISIBLE);
                        // After a failure both buttons are enabled again for a retry.
                        camera.setEnabled(true);
                        gallery.setEnabled(true);
                        break;
                }

            }
        });

    }

    /**
     * Video upload task: the upload runs in doInBackground, so the framework passes its result to
     * onPostExecute.
     */
    private class UploadVideo extends AsyncTask<File, String, String> {
        /**
         * Same values, 0 to 2, as SaveInBackground's constants, which setState switches on.
         */
        public static final int SAVING_STATE = 0;
        public static final int SUCCESS_STATE = 1;
        public static final int FAIL_STATE = 2;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setState(SAVING_STATE);
            Log.d(TAG, "Pre Saving");
        }

        @Override
        protected String doInBackground(File... params) {
            // userId comes from the fetch in onViewCreated and is 0 if that fetch hasn't finished.
            return Uploader.uploadVideoToS3WithId(mAWS, params[0], userId);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String val = values[0];
            if (val != null) {
                if (!val.isEmpty()) {
                    Log.d(TAG, "On Progress w/ Success");
                    onPostExecute(val);
                } else {
                    Log.d(TAG, "On Progress w/ Failed on Amazon");
                    onPostExecute(val);
                }

            }
        }

        @Override
        protected void onPostExecute(String imgs) {
            // Null is ignored and an empty string counts as a failure.
            if (imgs != null) {
                if (!imgs.isEmpty()) {
                    Log.d(TAG, "On Post ExeSuces");
                    setState(SUCCESS_STATE);
                    // Needs at least one stored image, which the hasImages check before recording
                    // provides; the upload result is replaced by a fixed prefix, a space and this
                    // URL before it is sent through updatePicture.
                    String image = UserHelper.getCurrentUser().getImageUrls()[0];
                    imgs = "http://assets.example/video-profile.jpg " + image;
                    updatePicture(imgs);
                    // The edit-info screen opens straight away, without waiting for
                    // updatePicture's server reply.
                    showEditProfileInformation();
                } else {
                    Log.d(TAG, "On Post Exe Failed");
                    setState(FAIL_STATE);
                }

            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            //Do Nothing
        }
    }
}
