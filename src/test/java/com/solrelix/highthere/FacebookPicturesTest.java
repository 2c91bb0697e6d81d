/*
 * Checks that a photo picked from a Facebook album becomes the user's stored profile picture, end
 * to end against the local server. The test seeds one user with two albums, signs in through the
 * Facebook login form, and opens the picture dialog's Facebook chooser for a result. It then taps
 * an album and a photo, hands the chooser's result back to the main screen, and reads the stored
 * image's top-left pixel from the server. Robolectric does not pass results between activities it
 * builds separately, so `receiveResult` relays each one by hand. The album and photo steps poll
 * through `Device` because the chooser loads its lists over the network.
 */
package com.solrelix.highthere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.solrelix.highthere.activities.FBLoginActivity;
import com.solrelix.highthere.activities.FBPictureChooserActivity;
import com.solrelix.highthere.activities.LoginActivity;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.server.ReplacementServer;
import com.solrelix.highthere.server.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * Taking a profile picture from Facebook: the picture dialog of My profile → Edit → picture offers
 * Facebook; its chooser lists the account's albums, then an album's photos, and the one tapped is
 * stored as the profile's picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PlayServices.class, Device.Geocoding.class})
public class FacebookPicturesTest {

    @Test
    public void aTappedAlbumPhotoIsStoredAsAPicture() throws Exception {
        ReplacementServer server = Device.server();
        Device.grantPermissions();
        Device.giveLocation(40.7128, -74.0060);
        State.User gus = Device.member("gus@mail.example", "Gus", "Go out");
        State state = server.state();
        // This one-photo album is created first, and the expected screen text lists it first with
        // the singular "1 photo".
        state.newPhoto(state.newAlbum(gus, "Profile Pictures"), 0x3366CC);
        State.Album summer = state.newAlbum(gus, "Summer");
        state.newPhoto(summer, 0xCC3333);
        state.newPhoto(summer, 0x33CC66);
        ProfileActivity main = signInWithFacebook("gus@mail.example");
        Device.editPictures(main);
        // The second picture slot is tapped, which is why the new picture is later read from
        // `imageUrls` index 1.
        main.findViewById(R.id.bt_photo_2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_pic_facebook).performClick();

        // This launch intent is reused for both chooser instances and for handing the result back
        // to `main`.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // A chooser the user leaves before the albums come (the server waits for that).
        synchronized (state) {
            Robolectric.buildActivity(FBPictureChooserActivity.class, request).setup().pause().stop().destroy();
        }
        // The half second lets the pending album request finish after its chooser is gone, so the
        // next chooser must not be disturbed by that late answer.
        Device.runFor(Duration.ofMillis(500));

        FBPictureChooserActivity chooser = Robolectric.buildActivity(FBPictureChooserActivity.class, request).setup().get();
        ListView albums = chooser.findViewById(R.id.album_list);
        Device.waitFor(() -> albums.getChildCount() == 2);
        assertEquals("Profile Pictures\n1 photo\nSummer\n2 photos\n", Device.screenText(chooser));
        // Position 1 is "Summer", the album holding the two photos.
        albums.performItemClick(albums.getChildAt(1), 1, 0);

        // The grid appears only after an album is opened, so the null check keeps the cast from
        // failing while it is missing.
        Device.waitFor(() -> chooser.findViewById(R.id.images_grid) != null
                && ((GridView) chooser.findViewById(R.id.images_grid)).getChildCount() == 2);
        GridView photos = chooser.findViewById(R.id.images_grid);
        // Position 1 is Summer's second photo, created with 0x33CC66.
        photos.performItemClick(photos.getChildAt(1), 1, 0);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        shadowOf(main).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The upload finishes asynchronously, so the test waits until a second URL exists before
        // reading index 1.
        Device.waitFor(() -> gus.imageUrls.size() == 2);
        String stored = gus.imageUrls.get(1);
        assertTrue(stored, stored.startsWith(server.baseUrl() + "/sample-media-bucket/images/"));
        int rgb = ImageIO.read(new URL(stored)).getRGB(0, 0);  // the green photo, stored as JPEG
        // `rgb >> 8 & 0xFF` is the green byte and `rgb >> 16 & 0xFF` is the red byte; for 0x33CC66
        // these are 0xCC and 0x33, and the thresholds leave room for JPEG drift.
        assertTrue(Integer.toHexString(rgb), (rgb >> 8 & 0xFF) > 0xB0 && (rgb >> 16 & 0xFF) < 0x50);
    }

    /** Facebook sign-in from the intro screen, as a user does it (the stand-in's dialog). */
    private static ProfileActivity signInWithFacebook(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.bt_facebook_login).performClick();
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        // Takes one entry off the application's started-activity queue, so the later
        // `Device.follow` starts reading after it.
        shadowOf(Device.app()).getNextStartedActivity();
        FBLoginActivity facebook = Robolectric.buildActivity(FBLoginActivity.class, request).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        // The fields are counted from the end, so the last three children are email, first name
        // and last name; with five children, for example, they are indices 2, 3 and 4.
        int fields = form.getChildCount();
        ((EditText) form.getChildAt(fields - 3)).setText(email);
        ((EditText) form.getChildAt(fields - 2)).setText("Gus");
        ((EditText) form.getChildAt(fields - 1)).setText("Hale");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delivers the Facebook screen's result to the login screen, which goes on to open the
        // main screen that `Device.follow` returns.
        shadowOf(login).receiveResult(request, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        return Device.follow();
    }
}
