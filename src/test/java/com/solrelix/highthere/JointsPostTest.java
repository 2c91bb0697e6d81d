/*
 * Tests the joint flows that carry media: posting text, camera-picture, recorded-video and
 * gallery-video joints, deleting joints together with their stored pictures, and opening picture
 * and video media full screen. It builds on `JointsTest`, whose `setUp` it runs and whose static
 * users, server state and feed helpers it imports, so both classes share one server state for each
 * test. Each post opens the new-joint form from the main screen's toolbar, fills it, and sparks it
 * through the form's toolbar. The form's result is then relayed to the main screen by hand. The
 * server's state is used both to seed joints with media and to check what was stored in the
 * "media-assets-bucket".
 */
package com.solrelix.highthere;

import static com.solrelix.highthere.JointsTest.bob;
import static com.solrelix.highthere.JointsTest.ann;
import static com.solrelix.highthere.JointsTest.bodies;
import static com.solrelix.highthere.JointsTest.feed;
import static com.solrelix.highthere.JointsTest.item;
import static com.solrelix.highthere.JointsTest.joint;
import static com.solrelix.highthere.JointsTest.list;
import static com.solrelix.highthere.JointsTest.open;
import static com.solrelix.highthere.JointsTest.openJoints;
import static com.solrelix.highthere.JointsTest.row;
import static com.solrelix.highthere.JointsTest.state;
import static com.solrelix.highthere.JointsTest.yes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.VideoView;

import com.solrelix.highthere.activities.JointDetailActivity;
import com.solrelix.highthere.activities.JointMediaActivity;
import com.solrelix.highthere.activities.JointSearchActivity;
import com.solrelix.highthere.activities.NewJointActivity;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.server.State;
import com.solrelix.highthere.utils.JointHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Posting joints with a picture or a video from the camera, deleting them with their stored
 * media, and their media full screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PlayServices.class, Device.Geocoding.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JointsPostTest {

    @Before
    public void setUp() throws Exception {
        // Running `JointsTest.setUp` on a fresh instance fills the static fields this class
        // imports, such as `state`, `ann` and `bob`, with a new server and users.
        new JointsTest().setUp();
        // Camera apps must be installed before any form asks for a picture or video, or the media
        // buttons would find nothing to start.
        Device.installCameraApps();
    }

    /** Opens the new-joint form from the Daily Joints toolbar. */
    private static NewJointActivity newJoint(ProfileActivity home) {
        ((Toolbar) home.findViewById(R.id.tabanim_toolbar)).getMenu().performIdentifierAction(R.id.action_add_joint, 0);
        // `open` builds whichever activity of the given class was started last, here the form the
        // toolbar action launched.
        return open(NewJointActivity.class);
    }

    /** Chooses a media button of the form's chooser. */
    private static void media(NewJointActivity form, int button) {
        form.findViewById(R.id.media_action_bt).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** Sparks the joint and hands the form's result to the main screen, as the system would. */
    private static void spark(ProfileActivity home, NewJointActivity form) {
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add_joint, 0);
        Device.waitFor(form::isFinishing);
        // The form was started for a result, so its launch intent is read back from `home` and
        // paired with the form's result code and data.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent,
                shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    private static State.Joint newest() {
        // Joints are appended as they are posted, so the last entry is the newest; with no joints
        // this `get(-1)` throws.
        return state.joints.get(state.joints.size() - 1);
    }

    private static String key(String url) {
        // Cuts the URL down to its bucket key; for example,
        // ".../media-assets-bucket/joints/albums/1blurry.jpg" gives "joints/albums/1blurry.jpg". A
        // URL without that segment makes `indexOf` return -1 and `substring` throw.
        return url.substring(url.indexOf("joints/albums/"));
    }

    @Test
    public void twoUsersPostTextPictureAndVideoJoints() throws Exception {
        // Bob's joint is seeded before Ann opens the feed, so it is the one body the first wait
        // expects.
        joint(bob, "Bob was first");
        ProfileActivity home = openJoints(ann);
        RecyclerView latest = feed(home, 0);
        Device.waitFor(() -> bodies(latest).size() == 1);

        NewJointActivity form = newJoint(home);
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add_joint, 0);
        assertEquals(form.getString(R.string.write_something), ShadowToast.getTextOfLatestToast());
        MultiAutoCompleteTextView text = form.findViewById(R.id.et_joint_message);
        text.setText("Rolling with ");
        // `mention` completes "Bo" to Bob, so the stored body holds "@Bob@", while the message
        // sent to Bob renders it as "@Bob".
        JointsTest.mention(text, "Bo");
        text.append("#Sunday");
        spark(home, form);
        Device.waitFor(() -> bodies(latest).size() == 2);
        assertEquals("Rolling with @Bob@ #Sunday", bodies(latest).get(0));
        assertEquals(Arrays.asList("#Sunday"), newest().tags);
        // After the post, the main screen shows the button for loading new joints.
        assertEquals(View.VISIBLE, home.findViewById(R.id.load_new_joints).getVisibility());
        // The mention sends Bob one message ending in the new joint's id in brackets.
        Device.waitFor(() -> state.messages.size() == 1);
        assertEquals("Ann mentioned you in a joint: Rolling with @Bob #Sunday joint:[" + newest().id + "]",
                state.messages.get(0).body);

        NewJointActivity pictureForm = newJoint(home);
        ((MultiAutoCompleteTextView) pictureForm.findViewById(R.id.et_joint_message)).setText("Sunset #view");
        media(pictureForm, R.id.bt_pic_camera);
        Device.takePicture(pictureForm, 0xffff8800);
        spark(home, pictureForm);
        Device.waitFor(() -> bodies(latest).size() == 3);
        assertEquals(JointModel.IMAGE_JOINT, item(latest, 0).getType());
        // The picture must exist in the bucket under the key taken from the joint's `imageUrl`,
        // showing the upload happened.
        assertNotNull(state.object("media-assets-bucket", key(newest().imageUrl)));

        home = openJoints(bob);
        NewJointActivity videoForm = newJoint(home);
        ((MultiAutoCompleteTextView) videoForm.findViewById(R.id.et_joint_message)).setText("Clouds #view");
        media(videoForm, R.id.bt_take_video);
        yes();
        // A 13-second recording is rejected with the duration message, and the next attempt at 8
        // seconds is accepted; the `yes` before each confirms the prompt that follows the video
        // button.
        Device.recordVideo(videoForm, 13000, false);
        Device.waitFor(() -> Device.screenText(videoForm).contains("Video exceeds duration"));
        media(videoForm, R.id.bt_take_video);
        yes();
        byte[] recorded = Device.recordVideo(videoForm, 8000, true);
        spark(home, videoForm);
        RecyclerView bobsFeed = feed(home, 0);
        Device.waitFor(() -> bodies(bobsFeed).size() == 4);
        assertEquals(Arrays.asList("Clouds #view", "Sunset #view", "Rolling with @Bob@ #Sunday", "Bob was first"),
                bodies(bobsFeed));
        assertEquals(JointModel.VIDEO_JOINT, item(bobsFeed, 0).getType());
        // Video joints store "no-image" as their image URL instead of a thumbnail.
        assertEquals("no-image", newest().imageUrl);
        // The stored video must match the recorded bytes exactly, so it is uploaded unchanged.
        assertArrayEquals(recorded, state.object("media-assets-bucket", key(newest().videoUrl)));

        NewJointActivity galleryForm = newJoint(home);
        ((MultiAutoCompleteTextView) galleryForm.findViewById(R.id.et_joint_message)).setText("Waves #view");
        media(galleryForm, R.id.bt_pic_album);
        byte[] picked = Device.pickVideo(galleryForm, 6000);
        spark(home, galleryForm);
        Device.waitFor(() -> bodies(bobsFeed).size() == 5);
        assertEquals("Waves #view", bodies(bobsFeed).get(0));
        // A gallery video is stored byte for byte like a recorded one.
        assertArrayEquals(picked, state.object("media-assets-bucket", key(newest().videoUrl)));
    }

    private static byte[] picture() {
        // A small 64×48 bitmap of one colour, compressed as quality-90 JPEG, is enough for the
        // feed and full-screen viewer to load a real image.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366aa);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static State.Joint pictureJoint(State.User author, String body, String key) {
        State.Joint joint = joint(author, body);
        state.store("media-assets-bucket", key, picture(), "image/jpeg");
        // `imageUrl` points at the object stored just above, so `key` on it gives back the same
        // bucket key.
        joint.imageUrl = JointsTest.server.baseUrl() + "/media-assets-bucket/" + key;
        return joint;
    }

    @Test
    public void myJointsAreDeletedWithTheirPictureFromTheFeedAndTheDetail() {
        State.Joint text = joint(ann, "Delete me #later", "#later");
        State.Joint picture = pictureJoint(ann, "Blurry one", "joints/albums/1blurry.jpg");
        ProfileActivity home = openJoints(ann);
        RecyclerView latest = feed(home, 0);
        Device.waitFor(() -> bodies(latest).size() == 2);

        // Row 0 is the newest joint, the picture; the first option of its menu, once confirmed,
        // deletes it.
        row(latest, 0).findViewById(R.id.report_btn).performClick();
        JointsTest.choose(0);
        yes();
        Device.waitFor(() -> bodies(latest).equals(Arrays.asList("Delete me #later")));
        assertFalse(state.joints.contains(picture));
        // The stored picture is removed asynchronously after the joint, so the test polls until
        // the object is gone.
        Device.waitFor(() -> state.object("media-assets-bucket", "joints/albums/1blurry.jpg") == null);

        row(latest, 0).findViewById(R.id.header).performClick();
        JointDetailActivity detail = open(JointDetailActivity.class);
        row(list(detail, R.id.hits_recycler_view), 0).findViewById(R.id.report_btn).performClick();
        JointsTest.choose(0);
        yes();
        Device.waitFor(detail::isFinishing);
        assertFalse(state.joints.contains(text));
        // Pausing and resuming the main screen makes the feed reload, which drops the joint
        // deleted from the detail screen.
        JointsTest.main.pause().resume();
        Device.waitFor(() -> bodies(latest).isEmpty());
        // The flag that marks a deletion from the detail screen must be cleared once the feed has
        // reloaded.
        assertFalse(JointHelper.getDeleteJointFromDetail());

        // Both the hashtag search and the user's own list must come up empty, since the only joint
        // carrying "#later" is gone.
        home.performJointSearch("#later");
        JointSearchActivity search = open(JointSearchActivity.class);
        Device.waitFor(() -> search.findViewById(R.id.empty_list_layout).getVisibility() == View.VISIBLE);
        home.viewMyJoints();
        JointSearchActivity mine = open(JointSearchActivity.class);
        Device.waitFor(() -> mine.findViewById(R.id.empty_list_layout).getVisibility() == View.VISIBLE);
        assertTrue(bodies(list(mine, R.id.joint_recycler_view)).isEmpty());
    }

    @Test
    public void pictureAndVideoShowFullScreen() {
        pictureJoint(ann, "Look at this", "joints/albums/1look.jpg");
        State.Joint video = joint(ann, "Clouds");
        video.videoUrl = JointsTest.server.baseUrl() + "/media-assets-bucket/joints/albums/2clouds.mp4";
        ProfileActivity home = openJoints(bob);
        RecyclerView latest = feed(home, 0);
        Device.waitFor(() -> bodies(latest).size() == 2);

        // The picture joint was created first, so it sits below the video at row 1.
        row(latest, 1).findViewById(R.id.media_content_holder).performClick();
        JointMediaActivity picture = open(JointMediaActivity.class);
        ImageView image = picture.findViewById(R.id.joint_media_image);
        Device.waitFor(() -> image.getDrawable() != null);
        assertEquals(View.GONE, picture.findViewById(R.id.joint_media_progress).getVisibility());

        row(latest, 0).findViewById(R.id.media_content_holder).performClick();
        JointMediaActivity player = open(JointMediaActivity.class);
        VideoView view = player.findViewById(R.id.joint_media_video);
        ShadowVideoView shadow = shadowOf(view);
        assertEquals(video.videoUrl, shadow.getVideoURIString());
        // The shadow video view never prepares on its own, so its prepared listener is called by
        // hand to start playback.
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(view.isPlaying());
        // During playback the image view is hidden.
        assertEquals(View.GONE, player.findViewById(R.id.joint_media_image).getVisibility());
    }
}
