/*
 * Robolectric tests that drive ChatActivity against a ReplacementServer whose State the tests seed
 * and inspect directly. buddies() approves a connection, message() inserts stored messages, open()
 * starts the chat from a Connection built as JSON, and rows() reads the rendered list back as
 * text. Each UI test signs a user in through Device, opens the chat and waits for the screen or
 * the server state to settle before asserting. Two tests skip the UI and speak HTTP to the server
 * named by the highthere.api system property. They use cookie() to sign in and handshake() to
 * obtain an AES key.
 */
package com.solrelix.highthere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.activities.ChatActivity;
import com.solrelix.highthere.activities.JointDetailActivity;
import com.solrelix.highthere.activities.NoNetworkActivity;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.activities.ReportActivity;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.fragments.ChatFragment;
import com.solrelix.highthere.gcm.MyGcmListenerService;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.Message;
import com.solrelix.highthere.server.ReplacementServer;
import com.solrelix.highthere.server.State;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.HighThereAES;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Chat between two buddies: opening a conversation, sending, joint links, reporting, offline and
 * live reloads by push; the order, read state and encryption they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PlayServices.class, Device.Geocoding.class})
public class ChatTest {

    // Set in setUp before each test; ann and bob are the pair most tests make buddies, and they
    // are given different interests.
    private ReplacementServer server;
    private State state;
    private State.User ann;
    private State.User bob;

    @Before
    public void setUp() throws Exception {
        server = Device.server();
        state = server.state();
        Device.grantPermissions();
        Device.giveLocation(40.7128, -74.0060);
        ann = Device.member("ann@mail.example", "Ann", "Go out");
        bob = Device.member("bob@mail.example", "Bob", "Chat");
    }

    // Creates the request from a to b in the server state and sets it approved directly, so no
    // accept flow runs. Tests later mutate the returned object, for example setting
    // conversationId, and watch its fields.
    private State.Connection buddies(State.User a, State.User b) {
        State.Connection c = state.request(a, b);
        c.status = "approved";
        return c;
    }

    /** The chat as a buddy row opens it, with the connection as the buddies list has it. */
    private static ChatActivity open(State.User other, State.Connection c) {
        // Mirrors the buddies list's JSON shape: the connection id goes in as a string and
        // image_urls as one space-joined string, and Gson maps the result onto the app's
        // Connection model.
        JsonObject recipient = new JsonObject();
        recipient.addProperty("id", other.id);
        recipient.addProperty("first_name", other.firstName);
        recipient.addProperty("status", other.status);
        recipient.addProperty("interests", other.interests);
        recipient.addProperty("image_urls", String.join(" ", other.imageUrls));
        JsonObject json = new JsonObject();
        json.addProperty("id", String.valueOf(c.id));
        json.addProperty("sender_id", c.senderId);
        json.add("recipient", recipient);
        json.addProperty("status", c.status);
        json.addProperty("conversation_id", c.conversationId);
        Intent intent = new Intent(Device.app(), ChatActivity.class)
                .putExtra("connection", new Gson().fromJson(json, Connection.class));
        // setup() drives create, start and resume. The adapter becoming non-null is the sign that
        // the first conversation load has come back.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        Device.waitFor(() -> list(chat).getAdapter() != null);
        return chat;
    }

    private static ListView list(Activity chat) {
        return chat.findViewById(R.id.chat_listview);
    }

    /** The rows shown, each as "text|side|time" (side: right = mine, left = theirs). */
    private static List<String> rows(Activity chat) {
        // Only children holding tv_chat_text count, so rows without a message text are left out.
        // Only views currently laid out are read, not every adapter item.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(chat).getChildCount(); i++) {
            View row = list(chat).getChildAt(i);
            if (row.findViewById(R.id.tv_chat_text) != null) {
                // Masking off the vertical bits makes a row with, say, RIGHT|CENTER_VERTICAL still
                // read as right.
                int side = ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
                rows.add(((TextView) row.findViewById(R.id.tv_chat_text)).getText() + "|"
                        + (side == Gravity.RIGHT ? "right" : "left") + "|"
                        + ((TextView) row.findViewById(R.id.tv_chat_time)).getText());
            }
        }
        return rows;
    }

    private static void send(Activity chat, String text, int rows) {
        ((EditText) chat.findViewById(R.id.et_chat)).setText(text);
        chat.findViewById(R.id.send_chat).performClick();
        // The caller passes the expected total row count after the send, not the number added.
        Device.waitFor(() -> rows(chat).size() == rows);
    }

    private State.Message message(State.Connection c, State.User sender, String body, long time) {
        State.Message message = new State.Message();
        // Ids start at 1000 plus the list size, so three inserts into an empty list get 1000, 1001
        // and 1002. The message is only added to the server state, so the screen sees it on its
        // next load.
        message.id = state.messages.size() + 1000;
        message.conversationId = c.conversationId;
        message.senderId = sender.id;
        message.body = body;
        message.time = time;
        state.messages.add(message);
        return message;
    }

    private static String time(long millis, String pattern) {
        // Formats in the default locale and time zone; each test picks the pattern it expects a
        // given row to use.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    private static HttpURLConnection http(String method, String path, String cookie) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("highthere.api") + path).openConnection();
        http.setRequestMethod(method);
        if (cookie != null) {
            http.setRequestProperty("Cookie", cookie);
        }
        // Asking for the response code sends the request at once, so the caller always gets a
        // finished exchange and can read the status or body.
        http.getResponseCode();
        return http;
    }

    private static String cookie(State.User user) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("highthere.api") + "/v1/users/sign_in").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Posts a form-encoded sign-in with user[email] and user[password], the brackets
        // percent-encoded. It returns the raw Set-Cookie header for replay, or null when the
        // response sets none.
        http.getOutputStream().write(("user%5Bemail%5D=" + q(user.email) + "&user%5Bpassword%5D=" + q(user.password)).getBytes("UTF-8"));
        return http.getHeaderField("Set-Cookie");
    }

    private static String q(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static HighThereAES handshake() {
        HighThereAES aes = new HighThereAES();
        boolean[] ready = {false};
        // The one-element array lets the lambda set the flag. The helper returns only after the
        // listener reports the key is ready.
        aes.setmAESListener(isReady -> ready[0] = isReady);
        aes.getKey();
        Device.waitFor(() -> ready[0]);
        return aes;
    }

    @Test
    public void openingAChatMakesTheConversationAndShowsItInOrderMarkingTheirsRead() {
        State.Connection c = buddies(ann, bob);
        Device.signIn(ann);
        ChatActivity first = open(bob, c);
        // The conversation id starts unset; opening the chat has to make the server assign one.
        Device.waitFor(() -> c.conversationId > 0);
        assertEquals("Bob", ((TextView) first.findViewById(R.id.tv_user_first_name)).getText().toString());
        assertEquals("Food, Music", ((TextView) first.findViewById(R.id.tv_chat_similar)).getText().toString());
        assertTrue(rows(first).isEmpty());

        // Hello is three days old and the other two are one second apart. The last insert is then
        // moved to the front, so stored order no longer matches time and the screen has to order
        // by time.
        long now = System.currentTimeMillis();
        State.Message hello = message(c, bob, "Hello Ann", now - 3 * 86400000L);
        State.Message reply = message(c, ann, "Hi!", now - 1000);
        State.Message last = message(c, bob, "Up for a walk?", now);
        state.messages.add(0, state.messages.remove(2));
        ChatActivity chat = open(bob, c);
        Device.waitFor(() -> last.read && hello.read);
        // The three-day-old row carries a date as well as a time, while the recent ones show only
        // the time.
        assertEquals(Arrays.asList(
                "Hello Ann|left|" + time(hello.time, "MMM d, h:mm a"),
                "Hi!|right|" + time(reply.time, "h:mm a"),
                "Up for a walk?|left|" + time(last.time, "h:mm a")), rows(chat));
        // Ann's own message stays unread; opening marks only the incoming ones.
        assertFalse(reply.read);
    }

    @Test
    public void buddiesExchangeMessagesAndBothSeeThemInOrderWithReadState() {
        State.Connection c = buddies(bob, ann);
        // Reusing the connection id as the conversation id makes the conversation exist up front.
        c.conversationId = c.id;
        // Bob needs a device id for the server to record a push for each message sent to him.
        bob.deviceIds.add("bob-phone");
        // With Gaming, Bob shares no interest with Ann, so the similar line shows the sentence
        // built from the Chat value given in setUp.
        bob.interests = "Gaming";
        Device.signIn(ann);
        ChatActivity chat = open(bob, c);
        assertEquals("Bob is interested in Chat\n", ((TextView) chat.findViewById(R.id.tv_chat_similar)).getText().toString());
        // The & and + must survive the request unchanged, as the stored body check below confirms.
        send(chat, "Hi Bob & co +1", 1);
        send(chat, "How are you?", 2);
        ((EditText) chat.findViewById(R.id.et_chat)).setText("   ");
        chat.findViewById(R.id.send_chat).performClick();
        assertEquals("", ((EditText) chat.findViewById(R.id.et_chat)).getText().toString());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.progress_1).getVisibility());
        assertEquals(2, state.messages.size());
        assertEquals("Hi Bob & co +1", state.messages.get(0).body);
        // One push per message, both to Bob's only device.
        assertEquals(2, state.pushes.size());
        assertEquals("[\"New Message\"]", state.pushes.get(0).type);
        assertEquals("New message from Ann", state.pushes.get(0).text);

        ProfileActivity bobMain = Device.signIn(bob);
        TextView badge = ((NavigationView) bobMain.findViewById(R.id.main_drawer)).getMenu().getItem(1)
                .getActionView().findViewById(R.id.tv_connection_counter);
        // Bob's drawer counter on the second menu item has to show 1 and be visible before he
        // opens the chat.
        Device.waitFor(() -> "1".contentEquals(badge.getText()) && badge.getVisibility() == View.VISIBLE);
        ChatActivity bobChat = open(ann, c);
        Device.waitFor(() -> state.messages.get(1).read);
        // Three rows in all: Ann's two and Bob's reply.
        send(bobChat, "Fine, thanks", 3);
        List<String> bobSees = rows(bobChat);
        assertTrue(bobSees.get(0).startsWith("Hi Bob & co +1|left|"));
        assertTrue(bobSees.get(2).startsWith("Fine, thanks|right|"));

        Device.signIn(ann);
        ChatActivity again = open(bob, c);
        Device.waitFor(() -> state.messages.get(2).read);
        List<String> annSees = rows(again);
        // Sides follow the viewer, so the rows that were left for Bob are right for Ann.
        assertTrue(annSees.get(0).startsWith("Hi Bob & co +1|right|"));
        assertTrue(annSees.get(1).startsWith("How are you?|right|"));
        assertTrue(annSees.get(2).startsWith("Fine, thanks|left|"));
    }

    @Test
    public void aJointLinkInAMessageOpensThatJoint() {
        State.Connection c = buddies(ann, bob);
        c.conversationId = c.id;
        State.Joint joint = state.joint(ann, "Rolling one @Bob@");
        ProfileActivity main = Device.signIn(ann);
        // Sending through the app's client with the mention template puts the joint id into the
        // body, which the chat turns into a link.
        ApiClient.getClient().sendMessage(main.getString(R.string.mention_message_id, "Ann", joint.id, "Rolling one Bob"),
                c.conversationId, new BaseCallback());
        Device.waitFor(() -> state.messages.size() == 1);
        message(c, ann, "The next joint:[soon]", System.currentTimeMillis() + 60000);  // no id: no link

        Device.signIn(bob);
        ChatActivity chat = open(ann, c);
        // Two rows: the mention and the later, link-less message.
        Device.waitFor(() -> rows(chat).size() == 2);
        TextView text = list(chat).getChildAt(1).findViewById(R.id.tv_chat_text);
        // The row shows a rewritten sentence, not the stored body.
        assertEquals("Ann mentioned you in a joint", text.getText().toString());
        text.performClick();
        Intent detail = shadowOf(chat).getNextStartedActivity();
        assertEquals(JointDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The extras tell the detail screen it came from a chat and which joint to load.
        assertTrue(detail.getBooleanExtra("fromChat", false));
        assertEquals(joint.id, detail.getLongExtra("jointId", 0));
    }

    @Test
    public void reportingFromAChatLeavesItAndOfflineShowsNoNetwork() {
        State.Connection c = buddies(ann, bob);
        Device.signIn(ann);
        ChatActivity chat = open(bob, c);
        chat.findViewById(R.id.bt_options).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_report).performClick();
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            // the buddies list has arrived: reporting a buddy is confirmed first
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The report screen is started for a result, with Bob's id as the reported user.
        Device.waitFor(() -> shadowOf(chat).peekNextStartedActivityForResult() != null);
        Intent report = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(bob.id, report.getLongExtra(ReportActivity.EXTRA_USER_ID, 0));
        // Feeding RESULT_OK back makes the chat finish, leaving the conversation.
        shadowOf(chat).receiveResult(report, Activity.RESULT_OK, report);
        assertTrue(chat.isFinishing());

        ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the next chat see no connectivity when it is created.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Copying the finished chat's intent reopens the same conversation.
        Intent intent = new Intent(chat.getIntent());
        Robolectric.buildActivity(ChatActivity.class, intent).setup();
        assertTrue(ShadowToast.showedToast(chat.getString(R.string.network_unavailable)));
        assertTrue(Device.follow() instanceof NoNetworkActivity);
    }

    @Test
    public void aMessagePushReloadsTheOpenChatOfItsSenderOnly() throws Exception {
        State.Connection c = buddies(ann, bob);
        c.conversationId = c.id;
        ann.deviceIds.add("ann-phone");
        Device.signIn(ann);
        ChatActivity chat = open(bob, c);
        List<String> broadcasts = new ArrayList<>();
        // Records every local broadcast action, in order, so the test can tell a chat reload from
        // a buddies refresh.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter("NEW_MESSAGE");
        filter.addAction("REFRESH_BUDDIES");
        LocalBroadcastManager.getInstance(Device.app()).registerReceiver(receiver, filter);

        // Bob posts through the v1 endpoint as himself, with the text in the query string. The
        // push goes to Ann's only device.
        assertEquals(200, http("POST", "/v1/messages?message=" + q("Are you there?") + "&conversation_id="
                + c.conversationId, cookie(bob)).getResponseCode());
        State.Push push = state.pushes.get(0);
        assertEquals("ann-phone", push.deviceId);
        // The service is fed the recorded push fields by hand, the type under key2 and the text
        // under key.
        MyGcmListenerService pushes = Robolectric.setupService(MyGcmListenerService.class);
        Bundle data = new Bundle();
        data.putString("key2", push.type);
        data.putString("key", push.text);
        pushes.onMessageReceived("gcm", data);
        // The text names Bob, whose chat is open, so the list reloads with his message and
        // NEW_MESSAGE is broadcast.
        Device.waitFor(() -> rows(chat).size() == 1);
        assertTrue(rows(chat).get(0).startsWith("Are you there?|left|"));
        assertEquals(Arrays.asList("NEW_MESSAGE"), broadcasts);

        // Only the sender name in the text changes, to one that is not the open chat's buddy. The
        // app then broadcasts REFRESH_BUDDIES instead of NEW_MESSAGE.
        data.putString("key", "New message from Bobby");
        pushes.onMessageReceived("gcm", data);
        Device.waitFor(() -> broadcasts.size() == 2);
        assertEquals(Arrays.asList("NEW_MESSAGE", "REFRESH_BUDDIES"), broadcasts);
    }

    @Test
    public void olderMessagesArriveOnPullDownInOrder() {
        State.Connection c = buddies(ann, bob);
        c.conversationId = c.id;
        long start = System.currentTimeMillis() - 45 * 60000L;
        // The loop inserts newest first. Message i is sent i minutes after start, so Message 0 is
        // the oldest and Message 44 the newest.
        for (int i = 44; i >= 0; i--) {
            message(c, i % 2 == 0 ? ann : bob, "Message " + i, start + i * 60000L);
        }
        Device.signIn(ann);
        ChatActivity chat = open(bob, c);
        // The adapter count is one more than the messages loaded: 41 for the first page, 46 once
        // all 45 are in. Messages therefore begin at index 1.
        Device.waitFor(() -> list(chat).getAdapter().getCount() == 41);
        ((SwipeRefreshLayout) chat.findViewById(R.id.swipe_refresh_layout)).setRefreshing(true);
        ((ChatFragment) chat.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG)).onRefresh();
        Device.waitFor(() -> list(chat).getAdapter().getCount() == 46);
        for (int i = 0; i < 45; i++) {
            assertEquals("Message " + i, ((Message) list(chat).getAdapter().getItem(i + 1)).getBody());
        }
        // The spinner is cleared once the older page is merged.
        assertFalse(((SwipeRefreshLayout) chat.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void bodiesTravelEncryptedWithTheRequestsKeyAndOnlyBetweenBuddies() throws Exception {
        State.Connection c = buddies(ann, bob);
        c.conversationId = c.id;
        // Cy is a member but is not part of the connection.
        State.User cy = Device.member("cy@mail.example", "Cy", "Go out");
        String annCookie = cookie(ann);
        HighThereAES aes = handshake();
        // Every v3 call carries the key exchange result as app_result.
        String sent = "/v3/messages?conversation_id=" + c.conversationId + "&app_result=" + aes.getAppResult() + "&message=";
        // A plain body is refused with 422; only a body encrypted under the exchanged key is
        // accepted.
        assertEquals(422, http("POST", sent + q("plain text"), annCookie).getResponseCode());
        assertEquals(200, http("POST", sent + q(aes.encryptMessage("50% off + free")), annCookie).getResponseCode());
        // The server stores the decrypted body, so the & and + text reads back intact.
        assertEquals("50% off + free", state.messages.get(0).body);
        // Cy, not a buddy, gets 404 even with a valid key.
        assertEquals(404, http("POST", sent + q(aes.encryptMessage("hi")), cookie(cy)).getResponseCode());

        String read = "/v3/conversations/" + c.conversationId + "?page=1&per_page=20&app_result=";
        // Bob reads with the same app_result, so bodies come back encrypted and only the shared
        // key recovers them.
        HttpURLConnection answer = http("GET", read + aes.getAppResult(), cookie(bob));
        String json = new String(answer.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement messages = new Gson().fromJson(json, JsonObject.class).get("messages");
        List<Message> list = new Gson().fromJson(messages, new TypeToken<List<Message>>() {}.getType());
        assertNotEquals("50% off + free", list.get(0).getBody());
        assertEquals("50% off + free", aes.decryptMessages(list).get(0).getBody());
        // An app_result of 0 is refused with 422.
        assertEquals(422, http("GET", read + "0", cookie(bob)).getResponseCode());
        assertEquals(404, http("GET", read + aes.getAppResult(), cookie(cy)).getResponseCode());
        // Cy cannot even obtain a conversation id with Ann.
        assertEquals(404, http("POST", "/v1/messages/get_conversation_id?recipient_id=" + ann.id, cookie(cy)).getResponseCode());
    }
}
