/*
 * Lets the user compose a text post with an optional photo or short video and hands the finished
 * JointModel back to the calling screen under the NEW_JOINT extra. The media button opens a
 * chooser dialog; each choice passes a permission check, launches a camera or picker intent, and
 * onActivityResult turns the result into a local file shown by setUpImageAfterSelect and stored
 * through setFile in mtheFile and fileType. The text field offers mention suggestions, tags chosen
 * mentions with connection ids, links hashtags and web URLs, and counts remaining characters.
 * sparkJoint builds the model and, when media is attached, FileUploader uploads it with the mAWS
 * object fetched in onCreate and sets the returned link before finishing. isPosting blocks a
 * second post while an upload is running.
 */
package com.solrelix.highthere.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.adapters.MentionAdapter;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.model.AWS;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.MentionSpan;
import com.solrelix.highthere.model.MentionTokenizer;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.ApplicationData;
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.utils.FileUtils;
import com.solrelix.highthere.utils.HTPermisionManager;
import com.solrelix.highthere.utils.JointHelper;
import com.solrelix.highthere.utils.Util;
import com.solrelix.highthere.views.CircularImageView;
import com.solrelix.highthere.views.StyleableTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements View.OnClickListener so one onClick serves both the media button and every button of
 * the chooser dialog.
 */
public class NewJointActivity extends AppCompatActivity implements View.OnClickListener {

	// region - variables declaration
	public static final String NEW_JOINT = "NEW_JOINT";
	/**
	 * VID and IMG tag the kind of media; setUpImageAfterSelect checks them with contains, and the
	 * same tag is kept in fileType for the upload.
	 */
	public static final String VID = "VID";
	public static final String IMG = "IMG";
	/**
	 * Intent extra key for the serialized User whose name and picture form the header.
	 */
	public static final String USER = "USER";
	private static final String TAG = "NewJointActivity";
	/**
	 * Each request code routes an activity result to its own branch in onActivityResult.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;
	public static final int REQUEST_CODE_GALLERY_FILES=4;
	private static final int REQUEST_VIDEO_CAPTURE = 3;
	private static final int REQUEST_MATERIAL_VIDEO_CAPTURE = 31;
	/**
	 * Read by getNames; a null list yields an empty name array.
	 */
	List<Connection> mConnections = new ArrayList<>();
	MultiAutoCompleteTextView jointEditText;
	CircularImageView opImageView;
	StyleableTextView opTextView;
	StyleableTextView messageCounterET;
	Toolbar toolbar;
	View mediaAction;
	ImageView selectedImageView;
	VideoView selectedVideoView;
	MentionAdapter adapter;
	User mUser;
	/**
	 * Camera output file for a photo, set in takePhoto before launch and read back in the
	 * REQUEST_CAMERA branch.
	 */
	private File mImageFile;
	FileUploader mFileUploader;
	/**
	 * Filled asynchronously by getAWSCredentials; stays null until that call succeeds, and is
	 * passed as is to the upload.
	 */
	private AWS mAWS;
	Dialog mChooserDialog;
	CoordinatorLayout mCoordinator;
	/**
	 * True from FileUploader.onPreExecute until onPostExecute; while true, sparkJoint ignores
	 * further taps.
	 */
	boolean isPosting = false;
	List<Connection> selectedConnections = new ArrayList<>();
	/**
	 * The media currently attached to the post; null means a text-only post, and ifFile and the
	 * chooser's clear button depend on it.
	 */
	private File mtheFile;
	/**
	 * Output file for camera video recording, set in dispatchTakeVideoIntent and used when the
	 * capture result carries no data URI.
	 */
	private File videoFile;
	/**
	 * Static cache of the display width in pixels; 0 means not yet measured, and it is measured
	 * once per process.
	 */
	public static int screenWidth = 0;
	/**
	 * IMG or VID, written together with mtheFile by setFile and forwarded to the uploader.
	 */
	private String fileType = "";

	// endregion

	//region - create
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_joint);
		// Requested at creation so the credentials can arrive before the user posts; an upload
		// started earlier gets a null mAWS.
		getAWSCredentials();

		overridePendingTransition(R.anim.anim_slide_to_top, R.anim.anim_scale_to_min);

		mCoordinator = (CoordinatorLayout) findViewById(R.id.coord_layout);
		//region - toolbar setup
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// afterTextChanged enables or disables the first item of this menu, so that item's
		// position matters.
		toolbar.inflateMenu(R.menu.menu_add_joints);
		toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.action_add_joint) {
					sparkJoint();
					return true;
				}
				return false;
			}
		});
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewJointActivity.this.onBackPressed();
			}
		});
		//endregion

		//region - findViews
		opImageView = (CircularImageView) findViewById(R.id.joint_op_pic);
		opTextView = (StyleableTextView) findViewById(R.id.joint_op);
		messageCounterET = (StyleableTextView) findViewById(R.id.tv_char_counter);
		adapter = new MentionAdapter(this, R.layout.mentions_item);
		jointEditText = (MultiAutoCompleteTextView) findViewById(R.id.et_joint_message);
		jointEditText.setAdapter(adapter);
		jointEditText.setTokenizer(new MentionTokenizer());
		// Suggestions start after one character following the mention token.
		jointEditText.setThreshold(1);
		jointEditText.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		selectedImageView = (ImageView) findViewById(R.id.selected_imageView);
		selectedVideoView = (VideoView) findViewById(R.id.selected_videoView);

		mediaAction = findViewById(R.id.media_action_bt);
		mediaAction.setOnClickListener(this);
		//endregion

		mFileUploader = new FileUploader();
		 //region - set item listener
		jointEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A chosen suggestion is recorded and its id is attached to the matching mention
				// spans that have none yet.
				Connection con = (Connection) parent.getAdapter().getItem(position);
				Log.i(TAG, "onItemClick: " + con.getName());
				Log.i(TAG, "onItemClick: " + con.getId());

				selectedConnections.add(con);
				setSpans(con);
				getIds();
			}
		});
		//endregion
		jointEditText.addTextChangedListener(new TextWatcher() {
			// Holds the text length from the previous change so a shrinking text can be told apart
			// from typing.
			public int oldLength = 0;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A shorter text means a deletion, so the whole mention at the cursor is removed.
				// Resetting to 0 means the next change only records the length: for 10 → 9 → 8
				// characters, only the first step calls deleteSpannable.
				if (oldLength > s.length()) {
					deleteSpannable();
					oldLength = 0;
				} else {
					oldLength = s.length();
				}
				//region - messageCounterET
				int max = getResources().getInteger(R.integer.story_max_length);
				messageCounterET.setText(getString(R.string.counter, (max - s.length())));
				//endregion
			}

			@Override
			public void afterTextChanged(Editable s) {
				//region - setToolbarButton
				toolbar.getMenu().getItem(0).setEnabled(s.length() > 0);
				//endregion
				linkifyIt(s);

			}
		});

		//region - retrieve user details
		Intent intent = getIntent();
		// Without the USER extra, the header stays empty and the keyboard is not opened.
		if (intent.hasExtra(USER)) {
			mUser = (User) intent.getSerializableExtra(USER);
			setHeader();

			Util.showSoftKeyboard(this, jointEditText);
		}
		//endregion
	}
	//endregion

	@Override
	public void onBackPressed() {
		// Closing reverses the animations set in onCreate.
		finish();
		overridePendingTransition(R.anim.anim_scale_to_max, R.anim.anim_slide_to_bottom);

	}

/*
* Replaces any mentions in the text to be posted with their formatted form
* and returns the resulting text */
	public Editable getFormatedText () {
		// Works on the live buffer, so the edit text itself changes and the returned object is
		// that same buffer.
		Editable s = jointEditText.getEditableText();
		MentionSpan[] ms = s.getSpans(0, s.length(), MentionSpan.class);
		if (ms != null && ms.length > 0) {
			for (MentionSpan m : ms) {
				int start = s.getSpanStart(m);
				int end = s.getSpanEnd(m);
				// Span offsets are read for each span right before its replacement; the Editable
				// shifts the remaining spans when an earlier replacement changes length.
				s.replace(start, end, m.mention.getFormatedMention());
			}
		}
		return s;
	}

	/**
	 * Gives the connection's id to every span with an empty id whose raw mention text contains the
	 * connection's name as a substring.
	 */
	private void setSpans (Connection connection) {
		Editable s = jointEditText.getEditableText();
		MentionSpan[] ms = s.getSpans(0, s.length(), MentionSpan.class);
		if (ms != null && ms.length > 0) {
			for (MentionSpan m : ms) {
				if (m.getMention().getRawMention().toString().contains(connection.getName()) && m.getConnectionId().isEmpty()) {
					m.setConnectionId(connection.getId());
				}
			}
		}
	}

	/**
	 * Collects one id per mention span, in the order getSpans returns them, empty ids included.
	 */
	private List<String> getIds () {
		List<String> connectionIds = new ArrayList<>();
		Editable s = jointEditText.getEditableText();
		MentionSpan[] ms = s.getSpans(0, s.length(), MentionSpan.class);
		if (ms != null && ms.length > 0) {
			for (MentionSpan m : ms) {
				connectionIds.add(m.getConnectionId());
			}
		}

		Log.i(TAG, "getIds: " + connectionIds.toString());
		return connectionIds;
	}

	private void deleteSpannable() {
		Editable buffer = jointEditText.getEditableText();
		// Acts only when there is a bare cursor; a selected range is left to the normal deletion.
		int start = Selection.getSelectionStart(buffer);
		int end = Selection.getSelectionEnd(buffer);


		if (start == end) {
			// With start equal to end, this finds spans touching the cursor, including one that
			// ends exactly at it.
			MentionSpan[] link = buffer.getSpans(start, end,
					MentionSpan.class);

			if (link.length > 0) {
				// Removes the whole mention text, not just the one character deleted, then drops
				// the span itself.
				buffer.replace(buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]), "");
				buffer.removeSpan(link[0]);
			}
		}
	}
	/**
	 * Adds web URL links and then hashtag links to the text in place; it runs after every edit.
	 */
	public void linkifyIt (Editable text) {
		Linkify.TransformFilter filter = new Linkify.TransformFilter() {
			@Override
			public final String transformUrl(final Matcher match, String url) {
				// Keeps the whole match, # included, as the link suffix.
				return match.group();
			}
		};

		// The mask form of addLinks first clears existing URLSpans, which also removes the hashtag
		// links from the previous pass; the hashtags are added after it, so they are not
		// duplicated.
		Linkify.addLinks(text,
				Linkify.WEB_URLS
		);

		Pattern atPattern = Pattern.compile("@[A-Za-z0-9$.'!_-]+(\\s+[A-Za-z0-9$.'_-]+)*@");

		// A tag is # followed by letters, digits, underscore or hyphen: in "#top-10!" the match is
		// "#top-10".
		Pattern p = Pattern.compile("#([A-Za-z0-9_-]+)");                    //supports hash tag search
		String newActivityURL = "content://" + JointSearchActivity.class.getName() + "/";

		Linkify.addLinks(text, p, newActivityURL, null, filter);
	}

	/**
	 * Builds the name array by joining and splitting on commas. An empty list gives an empty
	 * array, since TextUtils.split returns none for "".
	 */
	public String[] getNames () {
		String[] names;

		if (mConnections == null) {
			names = new String[0];
		}

		else {
			List<String> cleanedNames = new ArrayList<>();

			for (Connection connection : mConnections) {
				Log.d("joint", connection.getName());

				// Removes every space, not only trailing ones: "Ann Lee" becomes "AnnLee". A comma
				// inside a name survives this step, so after the join and split "Lee, Ann" becomes
				// two entries, "Lee" and "Ann".
				String cleanedName = connection.getName().trim().replace(" ", ""); // trim in case there's a trailing \s
				cleanedNames.add(cleanedName);
			}

			String namesString = TextUtils.join(",", cleanedNames);

			names = TextUtils.split(namesString, ",");

			Log.d("joint", namesString);
		}
		return names;
	}

	@Override
	public void onClick(View v) {
		// The dialog buttons can only be clicked once showPictureChooserDialog has created
		// mChooserDialog, so dismiss is safe to call here.
		switch (v.getId()) {
			case R.id.bt_clear_media:
				// Clearing drops the attached file and hides both previews.
				if (ifFile()) {
					mtheFile = null;
					cleanMedia();
				}
				mChooserDialog.dismiss();
				break;
			case R.id.bt_take_video:
				videoPermissionRequest();
				mChooserDialog.dismiss();
				break;
			case R.id.bt_pic_camera:
				cameraPermissionRequest();
				mChooserDialog.dismiss();
				break;
			case R.id.bt_pic_album:
				storagePermissionRequest();
				mChooserDialog.dismiss();
				break;
			case R.id.bt_cancel:
				mChooserDialog.dismiss();
				break;
			case R.id.media_action_bt:
				showPictureChooserDialog();
				break;
		}
	}

	/**
	 * Each branch turns the result into a local file and shows it through setUpImageAfterSelect;
	 * non-OK results are ignored and failures end in a toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CAMERA:
				if (resultCode == RESULT_OK) {
					try {
						// The camera wrote to mImageFile; it is re-read with its orientation
						// applied and copied into a temporary image file.
						Bitmap bitmap = Util.getImageWithOrientation(this, Uri.fromFile(mImageFile));
						File file = Util.createTempImageFile(this, bitmap);
						setUpImageAfterSelect(selectedImageView,
								selectedVideoView, file, IMG, null);
					} catch (OutOfMemoryError error) {
						Toast.makeText(this, R.string.out_of_memory, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(this, R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
				break;
			case REQUEST_GALLERY:
				if (resultCode == RESULT_OK) {
					try {
						Uri selectedImage = data.getData();
						BitmapFactory.Options bmOptions = new BitmapFactory.Options();
						bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
						Bitmap b = Util.getImageWithOrientation(this, selectedImage);
						File file = Util.createTempImageFile(this, b);
						setUpImageAfterSelect(selectedImageView,
								selectedVideoView, file, IMG, selectedImage);
					} catch (OutOfMemoryError error) {
						Toast.makeText(this, R.string.out_of_memory, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(this, R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case REQUEST_VIDEO_CAPTURE :
				if (resultCode == RESULT_OK) {
					// A video can come back as a data URI or, with no data, only in the
					// EXTRA_OUTPUT file named in videoFile.
					if (data != null && data.getData() != null) {
						Uri videoUri = data.getData();
						MediaPlayer mp = MediaPlayer.create(this, videoUri);
						// A video the player can't open can't be checked or sent.
						if (mp == null) {
							Toast.makeText(this, R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
							break;
						}
						int duration = mp.getDuration();
						mp.release();
						// Integer division truncates: 11999 ms gives 11 and is accepted, 12000 ms
						// gives 12 and is rejected, which offers a retake.
						if (duration / 1000 > 11) {
							showSnackBar();
						} else {
							// Usually a content:// address: the video is copied into a file.
							try {
								// This local videoFile shadows the field; the content is copied so
								// a file path can be uploaded.
								File videoFile = Util.createTempVideoFile(this, videoUri);
								setUpImageAfterSelect(selectedImageView, selectedVideoView, videoFile, VID, Uri.fromFile(videoFile));
							} catch (IOException e) {
								Toast.makeText(this, R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						//video recorded from the camera UI
						Uri newVideoUri = Uri.fromFile(videoFile);
						MediaPlayer mp = MediaPlayer.create(this, newVideoUri);
						// A video the player can't open can't be checked or sent.
						if (mp == null) {
							Toast.makeText(this, R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
							break;
						}
						int duration = mp.getDuration();
						mp.release();
						if (duration / 1000 > 11) {
							showSnackBar();
						} else {
							setUpImageAfterSelect(selectedImageView, selectedVideoView, videoFile, VID, newVideoUri);
						}

					}
				}
				break;
			case REQUEST_MATERIAL_VIDEO_CAPTURE:
				// The data string is used both as a file path and, parsed, as the playback URI.
				if (resultCode == RESULT_OK && data != null && data.getDataString() != null) {
					String videoFilePath = data.getDataString();
					File videoFile = new File(videoFilePath);
					setUpImageAfterSelect(selectedImageView, selectedVideoView, videoFile, VID, Uri.parse(videoFilePath));
					Log.i("video", "onActivityResult: " + videoFilePath);
				}
				break;
			case REQUEST_CODE_GALLERY_FILES:
				if (resultCode == RESULT_OK) {
					try {
						Uri selectedMediaUri = data.getData();
						Log.d("Picker","SelectedMedia: " + selectedMediaUri.toString());
						// The kind is chosen by the URI text: one containing "image" is treated as
						// a photo, otherwise one containing "video" as a video; a URI with neither
						// word changes nothing.
						if (selectedMediaUri.toString().contains("image")) {
							BitmapFactory.Options bmOptions = new BitmapFactory.Options();
							bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
							Bitmap bap = Util.getImageWithOrientation(this, selectedMediaUri);
							File file = Util.createTempImageFile(this, bap);
							Log.d("Picker","image");
							setUpImageAfterSelect(selectedImageView, selectedVideoView, file, IMG, selectedMediaUri);

						} else if (selectedMediaUri.toString().contains("video")) {
							// If create returns null, getDuration throws a NullPointerException,
							// which the catch below turns into the generic toast.
							MediaPlayer mp = MediaPlayer.create(this, selectedMediaUri);
							int duration = mp.getDuration();
							mp.release();
							if (duration / 1000 > 11) {
								// A picked video over the limit gets a toast instead of the retake
								// snackbar.
								Toast.makeText(this, R.string.invalid_video_length, Toast.LENGTH_SHORT).show();
							} else {
								File videoFile = Util.createTempVideoFile(this, selectedMediaUri);
								Log.d("Picker","Is-Video and Video: " + videoFile.exists());
								setUpImageAfterSelect(selectedImageView, selectedVideoView, videoFile, VID, Uri.fromFile(videoFile));
							}
						}
					} catch (OutOfMemoryError error) {
						Toast.makeText(this, R.string.out_of_memory, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(this, R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
	}

	/**
	 * Either opens the picker, asks for read storage permission, or shows a dialog when asking is
	 * no longer possible.
	 */
	private void storagePermissionRequest() {
		HTPermisionManager permisionManager = new HTPermisionManager();
		if (!permisionManager.hasPermission(HTPermisionManager.Permission.READ_STORAGE.perm, this)) {
			if (permisionManager.shouldWeAsk(HTPermisionManager.Permission.READ_STORAGE.perm)) {
				permisionManager.askForSinglePermission(this, HTPermisionManager.Permission.READ_STORAGE.perm, HTPermisionManager.STORAGE_PERMISSION_REQUEST);
			} else {
				DialogUtils.createNoPermissionDialog(this, R.string.storage_permission_unavaible).show();
			}
		} else {
			pickImageOrVideo();
		}
	}

	private void cameraPermissionRequest() {
		HTPermisionManager permisionManager = new HTPermisionManager();
		if (!permisionManager.hasPermission(HTPermisionManager.Permission.CAMERA.perm, this)) {
			if (permisionManager.shouldWeAsk(HTPermisionManager.Permission.CAMERA.perm)) {
				permisionManager.askForSinglePermission(this, HTPermisionManager.Permission.CAMERA.perm, HTPermisionManager.CAMERA_PERMISSION_REQUEST);
			} else {
				DialogUtils.createNoPermissionDialog(this, R.string.camera_permission_unavailable).show();
			}
		} else {
			takePhoto();
		}
	}

	/**
	 * Recording needs both audio and camera permission; if either one may still be asked for, both
	 * are requested together.
	 */
	private void videoPermissionRequest() {
		HTPermisionManager permisionManager = new HTPermisionManager();
		if (!permisionManager.hasPermission(HTPermisionManager.Permission.AUDIO.perm, this) ||
				!permisionManager.hasPermission(HTPermisionManager.Permission.CAMERA.perm, this)) {
			if (permisionManager.shouldWeAsk(HTPermisionManager.Permission.AUDIO.perm) ||
					permisionManager.shouldWeAsk(HTPermisionManager.Permission.CAMERA.perm)) {
				permisionManager.askForPermissions(this, new String[]{HTPermisionManager.Permission.AUDIO.perm, HTPermisionManager.Permission.CAMERA.perm}, HTPermisionManager.AUDIO_PERMISSION_REQUEST);
			} else {
				DialogUtils.createNoPermissionDialog(this, R.string.audio_permission_unavailable).show();
			}
		} else {
			callDialog();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case HTPermisionManager.CAMERA_PERMISSION_REQUEST: //Camera photo intent
				// An empty grantResults array, as on a cancelled request, counts as denied.
				boolean cameraAccepted = grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (cameraAccepted) {
					takePhoto();
				}
				break;
			case HTPermisionManager.AUDIO_PERMISSION_REQUEST: //Video intent
				// Grants are read by index, so they must match the order audio, camera used in
				// askForPermissions; both must be present and granted.
				boolean recordAudioAccepted = grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				boolean videoCameraAccepted = grantResults.length > 1 && (grantResults[1] == PackageManager.PERMISSION_GRANTED);
				if (recordAudioAccepted && videoCameraAccepted) {
					callDialog();
				}
				break;
		}
	}

	private void choosePhoto() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_GALLERY);
	}

	/**
	 * If no app handles image capture, nothing happens.
	 */
	private void takePhoto() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// The output file is chosen before launch because onActivityResult reads it back from
			// mImageFile.
			mImageFile = FileUtils.getOutputMediaFile(FileUtils.MEDIA_TYPE_IMAGE);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageFile));
			startActivityForResult(takePictureIntent, REQUEST_CAMERA);
		}
	}

	/**
	 * Given to the recording instruction dialog; when invoked, it starts the camera recording.
	 */
	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dispatchTakeVideoIntent();
		}
	};

	private void callDialog() {
		DialogUtils.createVideoLenghtDialog(this, R.string.video_capture_10_instruction, dialogListener).show();
	}


	/**
	 * Stays until dismissed or until Retake starts a new recording.
	 */
	private void showSnackBar() {
		Snackbar snackbar = Snackbar.make(mCoordinator, "Video exceeds duration", Snackbar.LENGTH_INDEFINITE)
				.setAction(R.string.retake, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dispatchTakeVideoIntent();
					}
				});

		snackbar.show();
	}

	private void dispatchTakeVideoIntent() {
		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
			// The duration limit is in seconds and quality 0 is the low setting; onActivityResult
			// still accepts up to 11 whole seconds.
			takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
			takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			videoFile = FileUtils.getOutputMediaFile(FileUtils.MEDIA_TYPE_VIDEO);
			takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
			startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
		}
	}


	/**
	 * Before KitKat the picker is limited to images and videos; later, ACTION_GET_CONTENT accepts
	 * any type, and onActivityResult sorts the result by its URI text.
	 */
	private void pickImageOrVideo() {
		Intent photoPickerIntent;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/* video/*");
			startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY_FILES);
		} else {
			photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
			photoPickerIntent.setType("*/*");
			startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY_FILES);
		}
	}

	private void setHeader() {
		opTextView.setText(mUser.getFirst_name());
		mUser.loadImage(opImageView);
	}

	private void setUpImageAfterSelect(ImageView imageView, VideoView videoView, File image, String type, Uri uri) {
		// Hides any previous media first, so only the newly chosen item is shown.
		cleanMedia();
		if (type.contains(IMG)) {
			// Needs a file for an image; the video branch below needs a URI instead.
			if (imageView == null | videoView == null | image == null) return;
			loadImage(imageView, image);
			imageView.setVisibility(View.VISIBLE);
			// The preview is 16:9 across the screen: a width of 1080 gives 1080 * 9 / 16 = 607 in
			// integer arithmetic.
			imageView.getLayoutParams().height = (getScreenWidth(this) * 9 / 16);
			videoView.setVisibility(View.GONE);
			setFile(image, IMG);
		}
		if (type.contains(VID) && !(uri == null | videoView == null | imageView == null)) {
			videoView.setVideoURI(uri);
			videoView.setVisibility(View.VISIBLE);
			videoView.getLayoutParams().height = (getScreenWidth(this) * 9 / 16);
			imageView.setVisibility(View.GONE);
			videoView.start();
			setFile(new File(uri.getPath()), VID);
		}

	}

	/**
	 * Resets mtheFile but leaves fileType, so ifFile reports no media while the old type string
	 * remains.
	 */
	private void cleanMedia() {
		if (selectedImageView == null || selectedVideoView == null) return;
		mtheFile = null;
		selectedVideoView.stopPlayback();
		selectedVideoView.setVisibility(View.GONE);
		selectedImageView.setVisibility(View.GONE);
	}

	/**
	 * A failure is ignored, leaving mAWS null.
	 */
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

	private void sparkJoint() {
		// Taps during an upload are ignored.
		if (!isPosting) {


			String jointMessage = jointEditText.getText().toString().trim();

			// Whitespace-only text counts as empty and gets a toast.
			if (!TextUtils.isEmpty(jointMessage)) {
				// Replaces mentions in the text box itself before tags and mentions are read from
				// it.
				Editable formatedPost = getFormatedText();
				Log.i("joint", "sparkJoint: " + formatedPost );
				// Placeholders stay in the model unless FileUploader sets a returned link.
				String imgUrl = "no-image";
				String videoUrl = "no-video";

				List<String> tags = JointHelper.getTags(formatedPost);
				List<String> mentions = JointHelper.getMentions(formatedPost);
				Log.d("joint", "getting mentions: " + mentions.toString());
				// The adapter turns the mention texts and span ids into numeric connection ids for
				// the post.
				List<Long> ids = adapter.getCoversationIds(mentions,getIds());
				Log.d("joint", "getting Ids: " + ids.toString());
				JointModel joint = new JointModel(formatedPost.toString(), imgUrl, videoUrl, tags, ids);
				if (ifFile()) {
					// an AsyncTask runs only once, so a retry after a failed upload needs a new one
					if (mFileUploader.getStatus() != AsyncTask.Status.PENDING) {
						mFileUploader = new FileUploader();
					}
					mFileUploader.setJoint(joint);
					mFileUploader.setFileType(getFileType());
					mFileUploader.execute(getFile());
				} else {
					// A post without media returns to the caller at once.
					isPosting = false;
					setResult(RESULT_OK, getIntent().putExtra(NEW_JOINT, joint));
					finish();
				}

			} else {
				Toast.makeText(this, R.string.write_something, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sets the media file and its type together; both are read when posting.
	 */
	private void setFile(File _file, String type) {
		this.fileType = type;
		this.mtheFile = _file;

		Log.d("Joint", "Is fileType? : " + fileType);
		Log.d("Joint", "Is file? : " + ifFile());
	}

	/**
	 * Uploads the selected media file and posts the joint with the returned link
	 */
	private class FileUploader extends AsyncTask<File, String, String> {
		/**
		 * State codes understood by setState.
		 */
		public static final int SAVING_STATE = 0;
		public static final int SUCCESS_STATE = 1;
		public static final int FAIL_STATE = 2;
		/**
		 * The joint being posted; onPostExecute sets its media URL and returns it.
		 */
		public JointModel mJoint;
		public String fileType;

		public FileUploader() {}

		public void setJoint(JointModel _joint) {mJoint = _joint;}

		public void setFileType(String type) {fileType = type;}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("task", "on onPreExecute");
			// Runs on the UI thread before doInBackground, so the posting flag is set before any
			// upload work begins.
			isPosting = true;
			setState(SAVING_STATE);
		}

		@Override
		protected String doInBackground(File... params) {
			Log.d("task", "on doInBackground");
			// Runs off the UI thread; the returned string is the link that onPostExecute checks.
			return JointHelper.NEW_uploadJointMediaToS3(mAWS, params[0], fileType);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			Log.d("task", "on onProgressUpdate: " + values[0]);
		}

		@Override
		protected void onPostExecute(String link) {
			// Only a valid URL counts as success; the media kind is read from ".jpg" or ".mp4" in
			// the link, and a link with neither still finishes with the placeholders.
			if (URLUtil.isValidUrl(link)) {
				if (link.contains(".jpg")) {
					Log.d("task", "on onPostExecute Image: " + link);
					mJoint.setImageUrl(link);
					setState(SUCCESS_STATE);
				}
				if (link.contains(".mp4")) {
					Log.d("task", "on onPostExecute Video: " + link);
					mJoint.setVideoUrl(link);
					setState(SUCCESS_STATE);
				}
				isPosting = false;
				setResult(RESULT_OK, getIntent().putExtra(NEW_JOINT, mJoint));
				finish();
			} else {
				// On failure the toolbar turns red and the flag is cleared, so tapping post again
				// starts a new uploader.
				isPosting = false;
				setState(FAIL_STATE);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	public String getFileType() {
		return fileType;
	}

	private boolean ifFile() {return mtheFile != null;}

	private File getFile() {return mtheFile;}

	private void setState(final int state) {
		// Posted to the UI thread so any thread may change the toolbar and progress bar.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.saving_progress_bar);
				progressBar.setIndeterminate(true);
				progressBar.setProgress(0);
				progressBar.setMax(100);
				switch (state) {
					case FileUploader.SAVING_STATE:
						toolbar.setTitle("Rolling the Joint");
						toolbar.setBackgroundColor(getResources().getColor(R.color.green_bg));
						progressBar.setVisibility(View.VISIBLE);
						break;
					case FileUploader.SUCCESS_STATE:
						toolbar.setTitle("Sparked");
						toolbar.setBackgroundColor(getResources().getColor(R.color.green_bg));
						progressBar.setVisibility(View.INVISIBLE);
						break;
					case FileUploader.FAIL_STATE:
						toolbar.setTitle("Failed Try Again");
						toolbar.setBackgroundColor(getResources().getColor(R.color.red_bg));
						progressBar.setVisibility(View.INVISIBLE);
						break;
				}
			}
		});
	}

	/**
	 * Scales the image to the screen width while keeping its aspect ratio, with a placeholder
	 * shown while loading.
	 */
	public void loadImage(ImageView imageView, File image) {
		if (imageView != null) {
			Transformation transformation = new Transformation() {
				@Override
				public Bitmap transform(Bitmap source) {
					int targetWidth = getScreenWidth(NewJointActivity.this);

					// Example: a 4000x3000 source on a 1080-wide screen gives a ratio of 0.75 and
					// a 1080x810 result.
					double aspectRatio = (double) source.getHeight() / source.getWidth();
					int targetHeight = (int) (targetWidth * aspectRatio);
					Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
					// Picasso expects a transformation that returns a new bitmap to recycle its
					// input.
					if (result != source) {
						// Same bitmap is returned if sizes are the same
						source.recycle();
					}
					return result;
				}

				@Override
				public String key() {
					return "transformation" + " desiredWidth";
				}
			};

			try {
				Picasso.with(ApplicationData.getAppContext()).load(image.getAbsoluteFile())
						.placeholder(R.drawable.ic_contact_picture)
						.transform(transformation)
						.into(imageView);
			} catch (IllegalArgumentException e) {
				// If Picasso rejects the request, the placeholder is shown instead, fitted and
				// center-cropped.
				Picasso.with(ApplicationData.getAppContext()).load(R.drawable.ic_contact_picture).fit().centerCrop()
						.into(imageView);
			}
		}
	}

	public static int getScreenWidth(Context c) {
		// Measured only once; rotating the device later does not update the cached width.
		if (screenWidth == 0) {
			WindowManager wm = (WindowManager) c.getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			Log.d("Adp", "Calculating ScreenWidth : " + screenWidth);
		}
		Log.d("Adp", "Calculated ScreenWidth : " + screenWidth);
		return screenWidth;
	}

	/**
	 * Builds the chooser once, bottom-aligned and full width, then reuses it; the clear button
	 * appears only while media is attached.
	 */
	private void showPictureChooserDialog() {
		if (mChooserDialog == null) {
			mChooserDialog = new Dialog(this);
			mChooserDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mChooserDialog.setContentView(R.layout.joint_select_picture_dialog_layout);
			mChooserDialog.findViewById(R.id.bt_clear_media).setOnClickListener(this);
			mChooserDialog.findViewById(R.id.bt_take_video).setOnClickListener(this);
			mChooserDialog.findViewById(R.id.bt_take_video).setVisibility(View.VISIBLE);
			mChooserDialog.findViewById(R.id.bt_pic_album).setOnClickListener(this);
			mChooserDialog.findViewById(R.id.bt_pic_camera).setOnClickListener(this);
			mChooserDialog.findViewById(R.id.bt_cancel).setOnClickListener(this);

			Window window = mChooserDialog.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();

			wlp.gravity = Gravity.BOTTOM;
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setAttributes(wlp);
		}
		if (ifFile() && mChooserDialog != null) {
			mChooserDialog.findViewById(R.id.bt_clear_media).setVisibility(View.VISIBLE);
		} else {
			mChooserDialog.findViewById(R.id.bt_clear_media).setVisibility(View.GONE);
		}
		mChooserDialog.show();
	}
}
