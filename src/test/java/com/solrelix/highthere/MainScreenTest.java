/*
 * Robolectric tests of ProfileActivity as the main screen, run against a replacement server with
 * permissions and a location fix set in setUp. Helpers check for fragments by tag, tap drawer
 * items, and confirm platform AlertDialogs. The tests cover the first-start mood choice, drawer
 * and push routing, the unread badge, sending location fixes with geocoded addresses, deleting the
 * account, the notification switch and the offline screen.
 */
package com.solrelix.highthere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.solrelix.highthere.activities.LoginActivity;
import com.solrelix.highthere.activities.NoNetworkActivity;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.activities.WebViewActivity;
import com.solrelix.highthere.fragments.BuddiesFragment;
import com.solrelix.highthere.gcm.MyGcmListenerService;
import com.solrelix.highthere.server.ReplacementServer;
import com.solrelix.highthere.server.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen: where it opens, its drawer and badge, the mood, location tracking, settings,
 * deleting the account and the offline screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PlayServices.class, Device.Geocoding.class})
public class MainScreenTest {

    // Set fresh in each setUp; tests reach the seeded State through it.
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = Device.server();
        Device.grantPermissions();
        Device.giveLocation(40.7128, -74.0060);
    }

    private static boolean shows(FragmentActivity activity, String tag) {
        Device.waitFor(() -> true);
        // A pending fragment transaction is not found by tag until it runs, so callers poll this
        // inside Device.waitFor.
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    private static void choose(ProfileActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.main_drawer)).getMenu().performIdentifierAction(item, 0);
    }

    private static void confirm() {
        // Only for platform AlertDialogs; an AppCompat dialog would fail this cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void moodIsSavedAndTheNextStartGoesToMeetPeople() {
        // Created with no status, so the first screen after sign-in is the mood choice.
        State.User ann = Device.member("ann@mail.example", "Ann", null);
        ProfileActivity main = Device.signIn(ann);
        assertTrue(shows(main, "MoodFragment"));

        server.state().setReady(false);  // no key for the location: the mood can be chosen again
        main.findViewById(R.id.bt_go_out).performClick();
        // The failed request re-enables the mood buttons, so another mood can be picked.
        Device.waitFor(() -> main.findViewById(R.id.bt_go_out).isEnabled());
        server.state().setReady(true);
        main.findViewById(R.id.bt_stay_in).performClick();
        Device.waitFor(() -> shows(main, "MEET_PEOPLE_FRAGMENT"));
        assertEquals(main.getString(R.string.stay_in), ann.status);
        assertEquals("Food,Music", ann.interests);

        // Now that a status is stored, a new start skips the mood and opens Meet People.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertTrue(shows(again, "MEET_PEOPLE_FRAGMENT"));
    }

    @Test
    public void drawerItemsAndPushesOpenTheirScreens() {
        // A member created with a status starts on Meet People.
        ProfileActivity main = Device.signIn(Device.member("bo@mail.example", "Bo", "Go out"));
        assertTrue(shows(main, "MEET_PEOPLE_FRAGMENT"));
        // Pairs each drawer item with the tag of the fragment it must show; the loop taps them in
        // this order.
        Object[][] screens = {
                {R.id.navigation_item_connection, BuddiesFragment.TAG},
                {R.id.navigation_item_daily_joints, "DailyJointsFragment"},
                {R.id.navigation_item_profile, "MY_PROFILE_FRAGMENT"},
                {R.id.navigation_item_notification, "PREFERENCES_FRAGMENT"},
                {R.id.navigation_item_meet, "MEET_PEOPLE_FRAGMENT"},
        };
        for (Object[] screen : screens) {
            choose(main, (int) screen[0]);
            assertTrue((String) screen[1], shows(main, (String) screen[1]));
        }
        // These items start WebViewActivity; each intent is rebuilt into that activity to check
        // the URL it loads.
        Object[][] pages = {
                {R.id.navigation_item_store, "http://shop.app.example/"},
                {R.id.navigation_item_privacy, "http://www.app.example/privacy"},
                {R.id.navigation_item_terms, "http://www.app.example/terms"},
        };
        for (Object[] page : pages) {
            choose(main, (int) page[0]);
            Intent intent = shadowOf(main).getNextStartedActivity();
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(page[1], shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        }

        main.findViewById(R.id.text_invite).performClick();
        // Invite and support start chooser intents, so the actual share and mail intents are read
        // from EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://link.app.example/android"));
        main.findViewById(R.id.text_support).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:hello@app.example", mail.getDataString());

        // The "GCM" extra picks the first fragment; newIntent with another value switches a
        // running activity to the matching fragment.
        Intent push = new Intent(Device.app(), ProfileActivity.class).putExtra("GCM", "joint_comment");
        ActivityController<ProfileActivity> fromPush = Robolectric.buildActivity(ProfileActivity.class, push).setup();
        assertTrue(shows(fromPush.get(), "DailyJointsFragment"));
        fromPush.newIntent(new Intent(push).putExtra("GCM", "connection"));
        assertTrue(shows(fromPush.get(), BuddiesFragment.TAG));
    }

    @Test
    public void drawerBadgeShowsUnreadCountsOnEveryResume() {
        State.User cy = Device.member("cy@mail.example", "Cy", "Chat");
        State.User dee = Device.member("dee@mail.example", "Dee", "Go out");
        State.User eve = Device.member("eve@mail.example", "Eve", "Go out");
        // One pending request from Dee, so the badge on the second drawer item reads "1".
        server.state().request(dee, cy);
        Device.signIn(cy);
        ActivityController<ProfileActivity> main = Robolectric.buildActivity(ProfileActivity.class).setup();
        TextView badge = ((NavigationView) main.get().findViewById(R.id.main_drawer)).getMenu().getItem(1)
                .getActionView().findViewById(R.id.tv_connection_counter);
        Device.waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));

        // An approved buddy with one unread message in conversation 500, plus Fay's new request,
        // make 2 requests plus 1 message = 3.
        State.Connection buddies = server.state().request(eve, cy);
        buddies.status = "approved";
        buddies.conversationId = 500;
        State.Message message = new State.Message();
        message.conversationId = 500;
        message.senderId = eve.id;
        message.body = "Hi Cy";
        server.state().messages.add(message);
        server.state().request(Device.member("fay@mail.example", "Fay", "Go out"), cy);
        // The badge is refreshed on resume, so pausing and resuming picks up the new count.
        main.pause().resume();
        Device.waitFor(() -> "3".contentEquals(badge.getText()));
    }

    @Test
    public void locationFixIsSentWithTheGeocodersAddress() {
        State.User gus = Device.member("gus@mail.example", "Gus", "Go out");
        Device.signIn(gus);
        // A fix after sign-in is sent with the city and region the shadowed geocoder returns for
        // it.
        Device.giveLocation(47.6062, -122.3321);
        Device.waitFor(() -> "Seattle".equals(gus.city));
        assertEquals(47.6062, gus.latitude, 1e-9);
        assertEquals(-122.3321, gus.longitude, 1e-9);
        assertEquals("Washington", gus.region);
    }

    @Test
    public void aFixWithoutAnAddressIsSentToo() {
        State.User gus = Device.member("gus@mail.example", "Gus", "Go out");
        // The fix is given before and after sign-in; with no address the coordinates are still
        // saved and the city is empty.
        Device.giveLocation(0.5, -30.0);  // mid-Atlantic: the geocoder has no address there
        Device.signIn(gus);
        Device.giveLocation(0.5, -30.0);
        Device.waitFor(() -> Double.valueOf(0.5).equals(gus.latitude));
        assertEquals(-30.0, gus.longitude, 1e-9);
        assertEquals("", gus.city);
    }

    @Test
    public void deletedAccountCanNoLongerSignIn() {
        State.User hal = Device.member("hal@mail.example", "Hal", "Go out");
        ProfileActivity main = Device.signIn(hal);
        choose(main, R.id.navigation_item_profile);
        Device.waitFor(() -> shows(main, "MY_PROFILE_FRAGMENT"));
        // The delete option stays hidden until the profile is put into edit mode.
        assertEquals(View.GONE, main.findViewById(R.id.layout_delete_account).getVisibility());
        main.findViewById(R.id.bt_edit).performClick();
        main.findViewById(R.id.bt_delete_account).performClick();
        confirm();

        LoginActivity login = Device.follow();
        // The account is gone from the server, so signing in with its old credentials brings the
        // invalid login toast.
        assertNull(server.state().userByEmail("hal@mail.example"));
        ((EditText) login.findViewById(R.id.et_sign_in_email)).setText(hal.email);
        ((EditText) login.findViewById(R.id.et_sign_in_password)).setText(hal.password);
        login.findViewById(R.id.bt_login).performClick();
        Device.waitFor(() -> "Invalid e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notificationSwitchDecidesWhetherPushesShow() {
        ProfileActivity main = Device.signIn(Device.member("ivy@mail.example", "Ivy", "Go out"));
        choose(main, R.id.navigation_item_notification);
        Device.waitFor(() -> shows(main, "PREFERENCES_FRAGMENT"));
        SwitchCompat show = main.findViewById(R.id.switch_show_notifications);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        MyGcmListenerService pushes = Robolectric.setupService(MyGcmListenerService.class);
        Bundle push = new Bundle();
        push.putString("key2", MyGcmListenerService.HIGHTHERE_REQUEST);
        push.putString("key", "Dee wants to meet you");

        // The switch's starting state is not fixed here, so it is turned off first if needed; a
        // push then posts nothing, and after the switch is turned on the same push posts one
        // notification.
        if (show.isChecked()) {
            show.performClick();
        }
        pushes.onMessageReceived("gcm", push);
        assertEquals(0, shadowOf(notifications).size());

        show.performClick();
        assertTrue(show.isChecked());
        pushes.onMessageReceived("gcm", push);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void offlineShowsNoNetworkUntilTheNetworkIsBack() {
        Device.signIn(Device.member("jay@mail.example", "Jay", "Go out"));
        ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later; a null active network makes the app treat the
        // device as offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Starting the main screen offline leads to NoNetworkActivity, and retrying while still
        // offline keeps it open and shows a toast.
        Robolectric.buildActivity(ProfileActivity.class).setup();
        NoNetworkActivity offline = Device.follow();
        offline.findViewById(R.id.bt_retry).performClick();
        assertFalse(offline.isFinishing());
        assertEquals(offline.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());

        // Once the network is back, retry closes the offline screen.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        offline.findViewById(R.id.bt_retry).performClick();
        assertTrue(offline.isFinishing());
    }
}
