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

import com.google.gson.Gson;
import com.solrelix.highthere.activities.FBLoginActivity;
import com.solrelix.highthere.activities.FBPictureChooserActivity;
import com.solrelix.highthere.activities.LoginActivity;
import com.solrelix.highthere.model.FBPicture;
import com.solrelix.highthere.server.ReplacementServer;
import com.solrelix.highthere.server.State;
import com.solrelix.highthere.utils.UserHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Taking a profile picture from Facebook: the chooser EditPicturesFragment.chooseFacebookPhoto
 * starts lists the account's albums, then an album's photos, and hands back the one tapped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PlayServices.class)
public class FacebookPicturesTest {

    @Test
    public void aTappedAlbumPhotoGoesBackAsTheResult() throws Exception {
        ReplacementServer server = Device.server();
        Device.giveLocation(40.7128, -74.0060);
        signInWithFacebook("gus@mail.example");
        State state = server.state();
        State.User gus = state.userByEmail("gus@mail.example");
        state.newPhoto(state.newAlbum(gus, "Profile Pictures"), 0x3366CC);
        State.Album summer = state.newAlbum(gus, "Summer");
        state.newPhoto(summer, 0xCC3333);
        state.newPhoto(summer, 0x33CC66);

        FBPictureChooserActivity chooser = Robolectric.buildActivity(FBPictureChooserActivity.class,
                new Intent(Device.app(), FBPictureChooserActivity.class)).setup().get();
        ListView albums = chooser.findViewById(R.id.album_list);
        Device.waitFor(() -> albums.getChildCount() == 2);
        assertEquals("Profile Pictures\n1 photo\nSummer\n2 photos\n", Device.screenText(chooser));
        albums.performItemClick(albums.getChildAt(1), 1, 0);

        Device.waitFor(() -> chooser.findViewById(R.id.images_grid) != null
                && ((GridView) chooser.findViewById(R.id.images_grid)).getChildCount() == 2);
        GridView photos = chooser.findViewById(R.id.images_grid);
        photos.performItemClick(photos.getChildAt(1), 1, 0);

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        FBPicture picture = new Gson().fromJson(shadowOf(chooser).getResultIntent()
                .getStringExtra(FBPictureChooserActivity.EXTRA_FB_PIC), FBPicture.class);
        assertEquals(0x33CC66, ImageIO.read(new URL(picture.getImageUrl())).getRGB(0, 0) & 0xFFFFFF);
    }

    /** Facebook sign-in from the intro screen, as a user does it (the stand-in's dialog). */
    private static void signInWithFacebook(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.bt_facebook_login).performClick();
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        FBLoginActivity facebook = Robolectric.buildActivity(FBLoginActivity.class, request).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        int fields = form.getChildCount();
        ((EditText) form.getChildAt(fields - 3)).setText(email);
        ((EditText) form.getChildAt(fields - 2)).setText("Gus");
        ((EditText) form.getChildAt(fields - 1)).setText("Hale");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(login).receiveResult(request, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        Device.waitFor(() -> UserHelper.getCurrentUser().getId() != 0);
    }
}
