/*
 * Robolectric tests that walk the sign-up screen reached from LoginActivity's create-account
 * button. Each test fills the form through fill(), pickBirthday() and createAccount(), then checks
 * the stored user in the server's State. createAccount waits for the picture-step fragment, which
 * only appears once the account request has succeeded. Later tests carry on from there to the
 * picture and video steps, reading uploaded bytes back from the server's bucket. setUp grants
 * permissions, sets a location fix and installs camera apps before the login screen opens.
 */
package com.solrelix.highthere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.EditText;

import com.solrelix.highthere.activities.CreateAccountActivity;
import com.solrelix.highthere.activities.LoginActivity;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.server.ReplacementServer;
import com.solrelix.highthere.server.State;
import com.solrelix.highthere.utils.UserHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

/**
 * A new account: the form's checks, the account on the server with its location, then the first
 * picture and the profile video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PlayServices.class, Device.Geocoding.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateAccountTest {

    private ReplacementServer server;
    // The create-account activity started from the login screen, shared by every helper and test.
    private CreateAccountActivity screen;

    @Before
    public void setUp() throws Exception {
        server = Device.server();
        Device.grantPermissions();
        Device.giveLocation(40.7128, -74.0060);
        Device.installCameraApps();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.bt_create_account).performClick();
        // follow() returns the activity the click started, typed to the field.
        screen = Device.follow();
    }

    private void fill(String first, String last, String email, String password) {
        ((EditText) screen.findViewById(R.id.et_create_account_first_name)).setText(first);
        ((EditText) screen.findViewById(R.id.et_create_account_last_name)).setText(last);
        ((EditText) screen.findViewById(R.id.et_create_account_email)).setText(email);
        ((EditText) screen.findViewById(R.id.et_create_account_password)).setText(password);
    }

    private void pickBirthday(int year) {
        screen.findViewById(R.id.tv_create_account_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January in DatePicker, so this picks January 5, which the server stores as
        // Jan 05, 1990.
        picker.updateDate(year, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close lets its date reach the form before the next click.
        Device.waitFor(() -> !picker.isShowing());
    }

    private void createAccount(String email) {
        fill("Ann", "Lee", email, "secret123");
        pickBirthday(1990);
        screen.findViewById(R.id.bt_create_account_female).performClick();
        screen.findViewById(R.id.bt_create_account_continue).performClick();
        // The TAKE_PICTURE_FRAG fragment appearing marks that the account was created and the
        // photo step has begun.
        Device.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("TAKE_PICTURE_FRAG") != null);
    }

    @Test
    public void newAccountIsCreatedWithItsLocation() {
        createAccount("ann@mail.example");
        State.User user = server.state().userByEmail("ann@mail.example");
        assertEquals("female", user.gender);
        assertEquals("Jan 05, 1990", user.birthDate);
        // Latitude comes from the fix set in setUp, and the city is what the geocoding shadow
        // gives for it.
        assertEquals(40.7128, user.latitude, 1e-9);
        assertEquals("New York", user.city);
    }

    @Test
    public void accountWithoutAFixYetGoesOnToThePhotoStep() {
        User stored = UserHelper.getCurrentUser();
        // Clearing the stored coordinates makes sign-up run without a fix. The account is still
        // created, with a null latitude.
        stored.setLatitude(null);
        stored.setLongitude(null);
        UserHelper.saveCurrentUser(stored);
        createAccount("dee@mail.example");
        assertNull(server.state().userByEmail("dee@mail.example").latitude);
    }

    @Test
    public void formChecksComeInOrder() {
        // Checks report one at a time in a set order: last name, then password length of at least
        // 8, then age, then gender.
        fill("Ann", "", "ann@mail.example", "secret123");
        screen.findViewById(R.id.bt_create_account_continue).performClick();
        assertEquals("Please enter your Last name", ShadowToast.getTextOfLatestToast());

        fill("Ann", "Lee", "ann@mail.example", "short");
        screen.findViewById(R.id.bt_create_account_continue).performClick();
        assertEquals("The password needs at least 8 characters", ShadowToast.getTextOfLatestToast());

        fill("Ann", "Lee", "ann@mail.example", "secret123");
        // A 2015 birthday fails the age check even though every text field is valid.
        pickBirthday(2015);
        screen.findViewById(R.id.bt_create_account_continue).performClick();
        assertEquals(screen.getString(R.string.age_check), ShadowToast.getTextOfLatestToast());

        pickBirthday(1990);
        screen.findViewById(R.id.bt_create_account_continue).performClick();
        assertEquals("Please enter your Gender", ShadowToast.getTextOfLatestToast());
        // None of the failed attempts created the account.
        assertNull(server.state().userByEmail("ann@mail.example"));
    }

    @Test
    public void undeliverableOrTakenEmailIsRefused() {
        // The .invalid domain makes the email be refused with the error Wrong Email on the field.
        fill("Ann", "Lee", "ann@nowhere.invalid", "secret123");
        pickBirthday(1990);
        screen.findViewById(R.id.bt_create_account_male).performClick();
        screen.findViewById(R.id.bt_create_account_continue).performClick();
        EditText email = screen.findViewById(R.id.et_create_account_email);
        Device.waitFor(() -> "Wrong Email".equals(String.valueOf(email.getError())));

        // Inserting the address first makes the same form fail as already in use.
        server.state().newUser("taken@mail.example");
        email.setText("taken@mail.example");
        screen.findViewById(R.id.bt_create_account_continue).performClick();
        Device.waitFor(() -> "already in use".equals(String.valueOf(email.getError())));
    }

    @Test
    public void firstPictureIsStoredAndServedBack() throws Exception {
        createAccount("bo@mail.example");
        screen.findViewById(R.id.bt_pick_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_pic_camera).performClick();
        Device.takePicture(screen, Color.RED);

        State.User user = server.state().userByEmail("bo@mail.example");
        Device.waitFor(() -> user.imageUrls.size() == 1);
        String url = user.imageUrls.get(0);
        assertTrue(url, url.startsWith(server.baseUrl() + "/sample-media-bucket/images/albums/"));
        // The object key is the part of the URL from images/ onward, inside the
        // sample-media-bucket bucket.
        byte[] stored = server.state().object("sample-media-bucket", url.substring(url.indexOf("images/")));
        try (InputStream in = new URL(url).openStream()) {
            // The bytes served from the URL must equal the stored object.
            assertArrayEquals(stored, in.readAllBytes());
        }
        assertEquals((byte) 0xFF, stored[0]);
        assertEquals((byte) 0xD8, stored[1]);
    }

    @Test
    public void threeSecondVideoIsStoredButALongerOneIsRetaken() throws Exception {
        createAccount("cy@mail.example");
        screen.findViewById(R.id.bt_pick_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_pic_album).performClick();
        Device.pickPicture(screen, Color.BLUE);
        State.User user = server.state().userByEmail("cy@mail.example");
        Device.waitFor(() -> user.imageUrls.size() == 1 && screen.findViewById(R.id.bt_take_video).isShown());
        String picture = user.imageUrls.get(0);

        screen.findViewById(R.id.bt_take_video).performClick();
        clickGotIt();
        // A 5000 ms recording is over the allowed length, so the upload is refused with a
        // snackbar.
        Device.recordVideo(screen, 5000, false);
        Device.waitFor(() -> screen.getWindow().getDecorView().findViewById(R.id.snackbar_text) != null);
        assertEquals("Video exceeds duration", ((android.widget.TextView) screen.getWindow().getDecorView()
                .findViewById(R.id.snackbar_text)).getText().toString());

        // The snackbar action retakes the video; the 2500 ms one is accepted.
        screen.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        byte[] video = Device.recordVideo(screen, 2500, true);
        // The expected object key comes from the user id: an id of 1 gives 370.mp4.
        String key = (3 * user.id + 367) + ".mp4";
        Device.waitFor(() -> user.imageUrls.size() == 2);
        // The video's thumbnail URL is put first and the earlier picture moves second.
        assertEquals(java.util.Arrays.asList("http://assets.example/video-profile.jpg", picture), user.imageUrls);
        assertArrayEquals(video, server.state().object("sample-media-bucket", key));
        assertEquals("CreateAccountEditInfoActivity", Device.follow().getClass().getSimpleName());
    }

    private void clickGotIt() {
        // Confirms the dialog shown before recording and waits for it to close.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> !dialog.isShowing());
    }
}
