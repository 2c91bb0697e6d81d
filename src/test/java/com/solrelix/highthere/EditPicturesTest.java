/*
 * Drives the edit-pictures screen end to end against the replacement server, using the Device
 * helpers. Each test first seeds a server user with named pictures and signs in through the login
 * screen. It then builds the profile screen the login starts, keeping its controller, and opens
 * the edit-pictures fragment. The assertions then check three things: the server's user record and
 * stored objects, the app's current user from UserHelper, and what My profile shows after going
 * back.
 */
package com.solrelix.highthere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solrelix.highthere.activities.LoginActivity;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.fragments.ProfileVideoFragment;
import com.solrelix.highthere.server.ReplacementServer;
import com.solrelix.highthere.server.State;
import com.solrelix.highthere.utils.UserHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/**
 * My profile → Edit → tap the picture: the four picture slots and the profile video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PlayServices.class, Device.Geocoding.class})
public class EditPicturesTest {

    // The URL the tests expect in the first image slot once a profile video is uploaded; the video
    // file itself is stored under a separate key.
    private static final String VIDEO_MARKER = "http://assets.example/video-profile.jpg";

    private ReplacementServer server;
    private State.User user;
    // Kept so a test can pause and resume the activity around the camera hand-off, as the system
    // would while the camera app is in front.
    private ActivityController<ProfileActivity> controller;
    private ProfileActivity main;

    @Before
    public void setUp() throws Exception {
        // Must come first: it empties the shared server and sets the API properties the app reads,
        // so no activity may start before it.
        server = Device.server();
        Device.grantPermissions();
        // Within the geocoder's New York entry, so getFromLocation returns an address instead of
        // an empty list.
        Device.giveLocation(40.7128, -74.0060);
        // Without this the camera and gallery intents resolve to no activity, and recorded videos
        // would get the media player's default length of 1000 ms.
        Device.installCameraApps();
    }

    /** A signed-in user with these pictures, on the edit-pictures screen of their profile. */
    private void openEditPictures(String... pictures) {
        // Built by hand rather than with Device.member: no last name or status, and the picture
        // list comes from the arguments.
        user = server.state().newUser("ann@mail.example");
        user.password = "secret123";
        user.firstName = "Ann";
        user.energyLevel = "High";
        user.ingestionMethod = "Edibles";
        user.interests = "Food,Music";
        user.myStory = "Hi";
        user.birthDate = "Jan 05, 1990";
        for (String picture : pictures) {
            user.imageUrls.add(server.baseUrl() + "/sample-media-bucket/images/albums/" + picture);
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_sign_in_email)).setText("ann@mail.example");
        ((EditText) login.findViewById(R.id.et_sign_in_password)).setText("secret123");
        login.findViewById(R.id.bt_login).performClick();
        // Not Device.follow, because that hides the activity controller these tests need for pause
        // and resume.
        Device.waitFor(() -> shadowOf(Device.app()).peekNextStartedActivity() != null);
        controller = Robolectric.buildActivity(ProfileActivity.class, shadowOf(Device.app()).getNextStartedActivity()).setup();
        main = controller.get();

        Device.editPictures(main);
    }

    // With an empty name this gives the album prefix, which the added picture's URL is checked
    // against.
    private String picture(String name) {
        return server.baseUrl() + "/sample-media-bucket/images/albums/" + name;
    }

    /** Back to My profile: the fragment on its picture pager's first page. */
    private Fragment firstProfilePage() {
        main.findViewById(R.id.bt_back_arrow).performClick();
        // The edit fragment must be gone and the pager rebuilt before My profile's fragment is
        // looked up.
        Device.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("EditPicturesFragment") == null
                && main.findViewById(R.id.my_profile_picture_pager) != null);
        Fragment profile = main.getSupportFragmentManager().findFragmentByTag("MY_PROFILE_FRAGMENT");
        // The pager's page fragments are added after the pager appears, so this waits for at least
        // one.
        Device.waitFor(() -> !profile.getChildFragmentManager().getFragments().isEmpty());
        // Picks the page whose "page" argument is 0; get() throws if no such page exists.
        return profile.getChildFragmentManager().getFragments().stream()
                .filter(page -> page.getArguments().getInt("page") == 0).findFirst().get();
    }

    @Test
    public void addDeleteAndReorderReachTheServerAndTheProfile() throws Exception {
        openEditPictures("one.jpg", "two.jpg");

        // With two pictures, slot 3 is the first empty one.
        main.findViewById(R.id.bt_photo_3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_pic_camera).performClick();
        controller.pause();
        // The camera result arrives while the activity is paused, and resume() then lets the app
        // handle it.
        Device.takePicture(main, Color.GREEN);
        controller.resume();
        Device.waitFor(() -> user.imageUrls.size() == 3);
        String added = user.imageUrls.get(2);
        assertEquals(Arrays.asList(picture("one.jpg"), picture("two.jpg"), added), user.imageUrls);
        assertTrue(added, added.startsWith(picture("")));
        // Fetches the new URL over HTTP and compares it with the object the server stored under
        // the part of the URL from "images/" on.
        try (InputStream in = new URL(added).openStream()) {
            assertArrayEquals(server.state().object("sample-media-bucket", added.substring(added.indexOf("images/"))),
                    in.readAllBytes());
        }

        // Deleting slot 1 moves two.jpg to the front, ahead of the added picture.
        main.findViewById(R.id.bt_trash_1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> !confirm.isShowing() && user.imageUrls.size() == 2);
        assertEquals(Arrays.asList(picture("two.jpg"), added), user.imageUrls);

        // The drop carries the dragged view as local state; the expected result is the added
        // picture first.
        View dragged = main.findViewById(R.id.bt_photo_3);
        dragged.performLongClick();
        View target = main.findViewById(R.id.containter_1);
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setLocalState(dragged).build());
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setLocalState(dragged).build());
        Device.waitFor(() -> UserHelper.getCurrentUser().getImageUrls()[0].equals(added));
        assertEquals(Arrays.asList(added, picture("two.jpg")), user.imageUrls);

        assertEquals(added, firstProfilePage().getArguments().getString("image"));
    }

    @Test
    public void threeSecondVideoTakesTheFirstSlotAndPlaysOnTheProfile() throws Exception {
        openEditPictures("one.jpg", "two.jpg");
        main.findViewById(R.id.bt_photo_1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_take_video).performClick();
        AlertDialog gotIt = (AlertDialog) ShadowDialog.getLatestDialog();
        gotIt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> !gotIt.isShowing());

        // 5000 ms is over the limit and yields the Snackbar; the second recording needs a fresh
        // camera request, which the Snackbar action is expected to start.
        Device.recordVideo(main, 5000, false);
        View decor = main.getWindow().getDecorView();
        Device.waitFor(() -> decor.findViewById(R.id.snackbar_text) != null);
        assertEquals("Video exceeds duration", ((TextView) decor.findViewById(R.id.snackbar_text)).getText().toString());
        decor.findViewById(R.id.snackbar_action).performClick();
        byte[] recorded = Device.recordVideo(main, 2500, true);

        // Worked example: for user id 1 this is 370.mp4.
        String key = (3 * user.id + 367) + ".mp4";
        Device.waitFor(() -> UserHelper.getCurrentUser().getImageUrls()[0].equals(VIDEO_MARKER));
        assertEquals(Arrays.asList(VIDEO_MARKER, picture("two.jpg")), user.imageUrls);
        assertArrayEquals(recorded, server.state().object("sample-media-bucket", key));
        // Only one trash button is shown, even though two slots are filled.
        assertTrue(main.findViewById(R.id.bt_trash_1).isShown());
        assertFalse(main.findViewById(R.id.bt_trash_2).isShown());

        Fragment video = firstProfilePage();
        assertTrue(video instanceof ProfileVideoFragment);
        // VideoView keeps its source in a private field, read here by reflection.
        assertEquals(server.baseUrl() + "/sample-media-bucket/" + key,
                ReflectionHelpers.getField(video.getView().findViewById(R.id.video_view), "mSource"));
    }

    @Test
    public void theLastRemainingPictureCannotBeDeleted() {
        openEditPictures("one.jpg", "two.jpg");
        assertTrue(main.findViewById(R.id.bt_trash_2).isShown());
        main.findViewById(R.id.bt_trash_1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> !confirm.isShowing() && user.imageUrls.size() == 1);
        // One picture remains, and its slot-2 trash button is now hidden.
        assertFalse(main.findViewById(R.id.bt_trash_2).isShown());
    }
}
