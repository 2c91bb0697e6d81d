/*
 * Drives a signed-in member's profile screen under Robolectric and checks the result against the
 * ReplacementServer's state. Each test first seeds members and joints on the server. It then opens
 * the profile from the drawer with openProfile. Each change goes through edit, which reaches the
 * field's editor, and then saved, which waits for that save to land. Because saved clears the
 * latest toast, calls must alternate: one edit, its save action, then one saved.
 */
package com.solrelix.highthere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.server.ReplacementServer;
import com.solrelix.highthere.server.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * My profile from the drawer: what it shows, and each edit saved to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PlayServices.class, Device.Geocoding.class})
public class MyProfileTest {

    // Created fresh in setUp for each test; tests seed members and joints through its state()
    // before opening the profile.
    private ReplacementServer server;
    private ProfileActivity main;

    @Before
    public void setUp() throws Exception {
        server = Device.server();
        Device.grantPermissions();
        Device.giveLocation(40.7128, -74.0060);
    }

    private void openProfile(State.User user) {
        main = Device.signIn(user);
        ((NavigationView) main.findViewById(R.id.main_drawer)).getMenu()
                .performIdentifierAction(R.id.navigation_item_profile, 0);
        // Finding the MY_PROFILE_FRAGMENT tag shows that the drawer action opened the profile, and
        // saved later looks the same fragment up again by this tag.
        Device.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MY_PROFILE_FRAGMENT") != null);
    }

    /** Edit mode, then the field's editor. */
    private void edit(int field) {
        // The first wait matters right after a save, when the edit button may not be back yet. The
        // last wait shows that the editor has taken the profile's place, since bt_edit is then
        // gone from the view tree.
        Device.waitFor(() -> main.findViewById(R.id.bt_edit) != null);
        main.findViewById(R.id.bt_edit).performClick();
        main.findViewById(field).performClick();
        Device.waitFor(() -> main.findViewById(R.id.bt_edit) == null);
    }

    private void saved() {
        // The profile fragment must also be resumed, so the next edit acts on the profile and not
        // on an editor that is still showing.
        Device.waitFor(() -> main.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast())
                && main.getSupportFragmentManager().findFragmentByTag("MY_PROFILE_FRAGMENT").isResumed());
        // Without the reset, the next saved() would match this same toast and go on before its own
        // save had finished.
        ShadowToast.reset();
    }

    @Test
    public void profileShowsTheUserAndTheirThreeLatestJoints() {
        State.User kim = Device.member("kim@mail.example", "Kim", "Stay in");
        State.User other = Device.member("ola@mail.example", "Ola", "Go out");
        // Kim gets four joints, numbered 1 to 4, and Ola gets one. The profile should list Kim's
        // three latest (4, 3 and 2) and leave out joint 1 and Ola's.
        for (int i = 1; i <= 4; i++) {
            server.state().joint(kim, "Kim's joint " + i);
        }
        server.state().joint(other, "Ola's joint");
        openProfile(kim);
        // Joint 4 is the newest, so seeing it marks the joint list as loaded before the screen
        // text is read.
        Device.waitFor(() -> Device.screenText(main).contains("Kim's joint 4"));
        String shown = Device.screenText(main);
        // Apart from the name and status, these strings are not set in this test, so they come
        // with the member that Device.member returns.
        for (String expected : new String[]{"Kim", "Stay in", "High", "Edibles", "Food", "Music",
                "Hello from Kim", "Kim's joint 3", "Kim's joint 2"}) {
            assertTrue(expected + " in " + shown, shown.contains(expected));
        }
        assertFalse(shown.contains("Kim's joint 1"));
        assertFalse(shown.contains("Ola's joint"));
    }

    @Test
    public void eachEditIsSavedAndShownAfterReload() {
        State.User lee = Device.member("lee@mail.example", "Lee", "Go out");
        openProfile(lee);

        edit(R.id.tv_user_first_name);
        EditText first = main.findViewById(R.id.et_first_name);
        EditText last = main.findViewById(R.id.et_last_name);
        // A first name of spaces only must be refused. GO on the last-name field submits both
        // fields, and the toast names the first-name field.
        first.setText("  ");
        last.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(main.getString(R.string.validate_error, main.getString(R.string.first_name)),
                ShadowToast.getTextOfLatestToast());
        first.setText("Leona");
        last.setText("Park");
        last.onEditorAction(EditorInfo.IME_ACTION_GO);
        saved();
        // The assertions read the same State.User object that was handed to Device.member, so they
        // see what the save stored.
        assertEquals("Leona", lee.firstName);
        assertEquals("Park", lee.lastName);

        edit(R.id.bt_energy);
        main.findViewById(R.id.bt_low_energy).performClick();
        saved();
        edit(R.id.bt_method);
        main.findViewById(R.id.bt_consumer_preference_smoking).performClick();
        saved();
        edit(R.id.likes);
        // Interests end up as Outdoors alone, so the Food and Music clicks turn those two off
        // while the Outdoors click turns it on.
        main.findViewById(R.id.bt_food).performClick();
        main.findViewById(R.id.bt_music).performClick();
        main.findViewById(R.id.bt_outdoors).performClick();
        main.findViewById(R.id.bt_interests_save).performClick();
        saved();
        edit(R.id.my_story);
        ((EditText) main.findViewById(R.id.et_my_story)).setText("New in town");
        main.findViewById(R.id.bt_save_profile).performClick();
        saved();
        edit(R.id.bt_status);
        main.findViewById(R.id.bt_chat).performClick();
        saved();

        assertEquals(main.getString(R.string.low), lee.energyLevel);
        assertEquals(main.getString(R.string.smoking), lee.ingestionMethod);
        assertEquals(main.getString(R.string.outdoors), lee.interests);
        assertEquals("New in town", lee.myStory);
        assertEquals(main.getString(R.string.chat), lee.status);
        // The screen text is checked last, to show that every saved value appears after the
        // profile reloads.
        String shown = Device.screenText(main);
        for (String expected : new String[]{"Leona", main.getString(R.string.low), main.getString(R.string.smoking),
                main.getString(R.string.outdoors), "New in town", main.getString(R.string.chat)}) {
            assertTrue(expected + " in " + shown, shown.contains(expected));
        }
    }

    @Test
    public void interestsSavedUnderAnotherLanguageStillOpenForEditing() {
        State.User mo = Device.member("mo@mail.example", "Mo", "Go out");
        // An entry that matches no button label sits beside Music. The editor still opens, Music
        // is selected and Food is not.
        mo.interests = "Comida,Music";
        openProfile(mo);
        edit(R.id.likes);
        assertTrue(main.findViewById(R.id.bt_music).isSelected());
        assertFalse(main.findViewById(R.id.bt_food).isSelected());
    }

    @Test
    public void userWithoutBirthdayIsAskedForIt() {
        State.User max = Device.member("max@mail.example", "Max", "Go out");
        max.birthDate = null;
        openProfile(max);
        Device.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("BIRTHDAY FRAGMENT") != null);
        main.findViewById(R.id.tv_edit_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, so 2 is March and the stored date reads Mar 05, 1985.
        picker.updateDate(1985, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> "Mar 05, 1985".equals(max.birthDate));
    }
}
