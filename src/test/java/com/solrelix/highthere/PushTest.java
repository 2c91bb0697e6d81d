/*
 * Checks how push messages reach the app and what each one triggers, using the ReplacementServer
 * as a push source along with Robolectric's notification and wake-lock shadows. A local broadcast
 * receiver registered in setUp records the refresh and message actions in arrival order. Tests
 * compare that list, and the posted notifications, with the push type that was sent. Pushes arrive
 * in three ways: queued on the server and fetched while Device.runServices runs, passed straight
 * to MyGcmListenerService, or handed to the legacy GcmBroadcastReceiver. data builds the bundle
 * that both direct paths use.
 */
package com.solrelix.highthere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.solrelix.highthere.activities.NotifyMeActivity;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.gcm.GcmBroadcastReceiver;
import com.solrelix.highthere.gcm.GcmIntentService;
import com.solrelix.highthere.gcm.MyGcmListenerService;
import com.solrelix.highthere.server.ReplacementServer;
import com.solrelix.highthere.server.State;
import com.solrelix.highthere.utils.GCMPrefs;
import com.solrelix.highthere.utils.HighTherePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Push registration and delivery (new and legacy paths), sign-out's token removal, notify-me. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PlayServices.class, Device.Geocoding.class})
public class PushTest {

    // The type of a chat-message push, sent as a one-element JSON array.
    private static final String MESSAGE = "[\"New Message\"]";

    private ReplacementServer server;
    // Holds the action of each local broadcast received, in order. Tests clear it before each case
    // they check.
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Device.server();
        Device.grantPermissions();
        Device.giveLocation(39.7392, -104.9903);
        IntentFilter filter = new IntentFilter();
        // Only these four actions are recorded; any other local broadcast is ignored.
        for (String action : new String[]{"NEW_MESSAGE", "REFRESH_BUDDIES", "REFRESH_REQUEST", "REFRESH_HOPPER"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(Device.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Signs in and lets the main screen's push registration run. */
    private ProfileActivity signInAndRegister(State.User user) {
        ProfileActivity main = Device.signIn(user);
        // Runs the services so the main screen's push registration can take place. The wait holds
        // until the token is marked as sent to the server and the server lists it for this user.
        Device.runServices();
        Device.waitFor(() -> GCMPrefs.isServerRegistrationID() && user.deviceIds.contains(GCMPrefs.getRegistrationId()));
        return main;
    }

    @Test
    public void anotherUsersMessageReachesTheSignedInUser() {
        State.User ann = Device.member("ann@mail.example", "Ann", "Go out");
        signInAndRegister(ann);
        // Registration also subscribes the token to the global topic, which is recorded under this
        // key in the Play Services preferences.
        assertEquals(GCMPrefs.getRegistrationId(), Device.app().getSharedPreferences("com.google.android.gms.gcm.pubsub", 0)
                .getString("/topics/global", null));

        server.state().push(ann, MESSAGE, "Bob: are you coming tonight?");
        // Services run inside the condition, so each check gives the server's queued push another
        // chance to be fetched.
        Device.waitFor(() -> {
            Device.runServices();
            return shadowOf(notifications()).size() == 1;
        });
        Notification shown = shadowOf(notifications()).getNotification(MyGcmListenerService.NOTIFICATION_ID);
        assertEquals("Bob: are you coming tonight?", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ProfileActivity.class.getName(), opens.getComponent().getClassName());
        // Tapping the notification opens ProfileActivity with the GCM extra set to connection.
        assertEquals("connection", opens.getStringExtra("GCM"));
        Device.waitFor(() -> broadcasts.contains("REFRESH_BUDDIES"));
        // A delivered push leaves the server's queue.
        assertTrue(server.state().pushes.isEmpty());

        // two quick messages, fetched in one poll: each reaches the app's listener
        broadcasts.clear();
        synchronized (server.state()) {
            server.state().push(ann, MESSAGE, "Bob: I'm outside");
            server.state().push(ann, MESSAGE, "Bob: hurry up");
        }
        Device.waitFor(() -> {
            Device.runServices();
            return broadcasts.size() == 2;
        });
        assertEquals(List.of("REFRESH_BUDDIES", "REFRESH_BUDDIES"), broadcasts);
        assertTrue(server.state().pushes.isEmpty());
    }

    @Test
    public void eachPushTypeGivesItsNotificationAndRefresh() {
        Device.signIn(Device.member("cy@mail.example", "Cy", "Go out"));
        MyGcmListenerService pushes = Robolectric.setupService(MyGcmListenerService.class);
        String[][] cases = {  // type, text, the notification's GCM extra or none, the broadcast
                {MESSAGE, "Dee: hi", "connection", "REFRESH_BUDDIES"},
                {"[\"New HiThere\"]", "Dee wants to meet you", "connection", "REFRESH_REQUEST"},
                {"[\"HiThere Approved\"]", "Dee approved you", "connection", "REFRESH_BUDDIES"},
                {"[\"Connection Request Approved\"]", "Eve approved you", "connection", "REFRESH_BUDDIES"},
                {"[\"New Joint Comment\"]", "Dee hit your joint", "joint_comment", null},
                {"[\"Hopper On Stop\"]", "The Hopper is at LoHi", null, "REFRESH_HOPPER"},
        };
        // Notifications and broadcasts are cleared before each case, so each row is checked alone,
        // and the push type serves as the assertion message naming the failing case. For example,
        // the joint comment row expects a notification with GCM joint_comment and no broadcast,
        // while the Hopper row expects only REFRESH_HOPPER.
        for (String[] c : cases) {
            notifications().cancelAll();
            broadcasts.clear();
            pushes.onMessageReceived("sender", data(c[0], c[1]));
            Device.waitFor(() -> true);
            Notification shown = shadowOf(notifications()).getNotification(MyGcmListenerService.NOTIFICATION_ID);
            // A null expected extra means that no notification may be posted.
            assertEquals(c[0], c[2], shown == null ? null : shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("GCM"));
            assertEquals(c[0], c[3] == null ? List.of() : List.of(c[3]), broadcasts);
        }

        // a message from the buddy whose chat is open only reloads that chat
        GCMPrefs.inChatWith("Dee");
        broadcasts.clear();
        notifications().cancelAll();
        pushes.onMessageReceived("sender", data(MESSAGE, "Dee: still there?"));
        Device.waitFor(() -> true);
        assertEquals(List.of("NEW_MESSAGE"), broadcasts);
        assertEquals(0, shadowOf(notifications()).size());

        // with notifications off the lists still refresh
        HighTherePrefs.setShowNotifications(false, true);
        broadcasts.clear();
        pushes.onMessageReceived("sender", data("[\"New HiThere\"]", "Fay wants to meet you"));
        Device.waitFor(() -> true);
        assertEquals(List.of("REFRESH_REQUEST"), broadcasts);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void legacyReceiverShowsChatMessagesEvenWithNotificationsOff() {
        Device.signIn(Device.member("di@mail.example", "Di", "Go out"));
        HighTherePrefs.setShowNotifications(false, true);
        for (String type : new String[]{"[\"New HiThere\"]", MESSAGE}) {
            // The bundle travels under the action that GCM delivers messages with.
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data(type, "Gus: " + type));
            new GcmBroadcastReceiver().onReceive(Device.app(), push);  // as GCM would deliver it
            Device.runServices();
            Device.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());  // handled
        }
        // Of the two pushes, only the chat message shows, even with notifications off; the request
        // push shows nothing.
        assertEquals(1, shadowOf(notifications()).size());
        Notification shown = shadowOf(notifications()).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Gus: " + MESSAGE, shown.extras.getString(Notification.EXTRA_TEXT));
        // On this path the GCM extra carries the raw push type, where the newer path carries
        // connection.
        assertEquals(MESSAGE, shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("GCM"));
    }

    @Test
    public void signOutDeletesTheDevicesToken() {
        State.User ann = Device.member("ann@mail.example", "Ann", "Go out");
        ProfileActivity main = signInAndRegister(ann);
        ((NavigationView) main.findViewById(R.id.main_drawer)).getMenu().performIdentifierAction(R.id.navigation_item_singout, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Sign-out removes the token from the user on the server and clears the stored
        // registration id to an empty string.
        Device.waitFor(() -> ann.deviceIds.isEmpty() && GCMPrefs.getRegistrationId().isEmpty());
        assertFalse(GCMPrefs.isServerRegistrationID());
        server.state().push(ann, MESSAGE, "Bob: bye");
        // With no token left for Ann, a push to her is not queued.
        assertTrue(server.state().pushes.isEmpty());
    }

    @Test
    public void notifyMeStoresTheEntryAndRefusesAnEmptyEmail() {
        NotifyMeActivity notifyMe = Robolectric.buildActivity(NotifyMeActivity.class).setup().get();
        EditText email = notifyMe.findViewById(R.id.et_notify_email);
        EditText zip = notifyMe.findViewById(R.id.et_notify_zip);
        zip.setText("80202");
        // With the zip set but the email empty, the email error shows and focus moves to the email
        // field.
        notifyMe.findViewById(R.id.bt_notifiy_me_submit).performClick();
        assertEquals(notifyMe.getString(R.string.validate_error, notifyMe.getString(R.string.email)), ShadowToast.getTextOfLatestToast());
        assertTrue(email.hasFocus());

        email.setText("kim@mail.example");
        // A four-digit zip is refused, and nothing is stored.
        zip.setText("8020");
        notifyMe.findViewById(R.id.bt_notifiy_me_submit).performClick();
        assertEquals(notifyMe.getString(R.string.validate_error, notifyMe.getString(R.string.zipcode)), ShadowToast.getTextOfLatestToast());
        assertTrue(server.state().cannabisLegal.isEmpty());

        zip.setText("80202");
        notifyMe.findViewById(R.id.bt_notifiy_me_submit).performClick();
        Device.waitFor(() -> notifyMe.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
        State.CannabisLegal entry = server.state().cannabisLegal.get(0);
        // The stored entry carries the device type android beside the email and zip, and the
        // activity finishes after the success toast.
        assertEquals("kim@mail.example 80202 android", entry.email + " " + entry.zip + " " + entry.deviceType);
        assertTrue(notifyMe.isFinishing());
    }

    // key2 holds the push type and key holds the text; the direct listener call and the legacy
    // receiver read the same pair.
    private static Bundle data(String type, String text) {
        Bundle data = new Bundle();
        data.putString("key2", type);
        data.putString("key", text);
        return data;
    }
}
