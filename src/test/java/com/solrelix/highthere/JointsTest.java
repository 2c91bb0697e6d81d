/*
 * Robolectric tests for the daily joints screens and the API behind them, run against a
 * replacement server whose State each test seeds directly and later inspects. setUp builds a fresh
 * server and two approved buddies. The helpers sign a user in and open a drawer item, find each
 * tab's RecyclerView through the ViewPager's page fragments, and read rows through
 * DailyJointAdapter. Tests act on the UI and poll with Device.waitFor, because loads arrive
 * asynchronously. They check both what the screen shows and how State changed. The last test calls
 * the Retrofit interface directly through call().
 */
package com.solrelix.highthere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.solrelix.highthere.activities.JointDetailActivity;
import com.solrelix.highthere.activities.JointSearchActivity;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.activities.ReportActivity;
import com.solrelix.highthere.activities.SuppliersActivity;
import com.solrelix.highthere.adapters.DailyJointAdapter;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.server.ReplacementServer;
import com.solrelix.highthere.server.State;
import com.solrelix.highthere.utils.JointHelper;
import com.solrelix.highthere.views.StyleableEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Daily joints between two buddies, Ann and Bob: the feeds, trending tags, search, a joint's
 * comments, buds and likers, following suppliers and one's followers, and the rules behind them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PlayServices.class, Device.Geocoding.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JointsTest {

    // Static so the helpers can reach it without a parameter; setUp reassigns it before every
    // test, so nothing carries over between tests.
    static ReplacementServer server;
    static State state;
    static State.User ann;
    static State.User bob;
    // Controller of the ProfileActivity built by the latest signIn; each call replaces it.
    static ActivityController<ProfileActivity> main;

    @Before
    public void setUp() throws Exception {
        // state() is read from the server just created here, so seeding and assertions in a test
        // all use that server's State.
        server = Device.server();
        state = server.state();
        // Permissions and a location fix are in place before any activity starts, because signIn
        // builds ProfileActivity at once.
        Device.grantPermissions();
        Device.giveLocation(40.7128, -74.0060);
        ann = Device.member("ann@mail.example", "Ann", null);
        // Stored as doubles; feedsPageByViewedIdRefreshAndFollowOnlySuppliers expects a feed item
        // to return this latitude as the string "40.7".
        ann.latitude = 40.7;
        ann.longitude = -74.0;
        // The comments test expects the push for a new comment on Ann's joint to target this
        // device id.
        ann.deviceIds.add("ann-phone");
        bob = Device.member("bob@mail.example", "Bob", null);
        // An approved connection with conversation 500; the mention in a comment is expected to
        // arrive as a message in this conversation.
        State.Connection buddies = state.request(ann, bob);
        buddies.status = "approved";
        buddies.conversationId = 500;
    }

    // Tags are stored apart from the body and are not parsed out of it, so a joint shows up in
    // trending and tag searches only for the tags passed here.
    static State.Joint joint(State.User author, String body, String... tags) {
        State.Joint joint = state.joint(author, body);
        joint.tags.addAll(Arrays.asList(tags));
        return joint;
    }

    static void follow(State.User follower, State.User supplier) {
        // Follower id maps to an insertion-ordered set of supplier ids, so following the same
        // supplier twice leaves one entry.
        state.suppliers.computeIfAbsent(follower.id, id -> new LinkedHashSet<>()).add(supplier.id);
    }

    /** Signs the user in and opens this drawer item on the main screen. */
    static ProfileActivity signIn(State.User user, int drawerItem) {
        // Drops intents started earlier, so a later open() sees only activities started after this
        // sign-in.
        shadowOf(Device.app()).clearNextStartedActivities();
        Device.signIn(user);
        main = Robolectric.buildActivity(ProfileActivity.class).setup();
        ((NavigationView) main.get().findViewById(R.id.main_drawer)).getMenu().performIdentifierAction(drawerItem, 0);
        Device.waitFor(() -> true);
        return main.get();
    }

    static ProfileActivity openJoints(State.User user) {
        ProfileActivity home = signIn(user, R.id.navigation_item_daily_joints);
        // feed returns null until the Latest page has a view, so this wait ends once the tab
        // exists, which may be before its joints arrive.
        Device.waitFor(() -> feed(home, 0) != null);
        return home;
    }

    /** The list of a Daily Joints tab: 0 Latest, 1 Trending, 2 Following. */
    static RecyclerView feed(ProfileActivity activity, int tab) {
        Fragment daily = activity.getSupportFragmentManager().findFragmentByTag("DailyJointsFragment");
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so the tab
        // index selects the page fragment.
        Fragment page = daily.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tabanim_viewpager + ":" + tab);
        // Returns null while the page or its view is missing, which lets callers poll instead of
        // failing.
        return page == null || page.getView() == null ? null : (RecyclerView) page.getView().findViewById(R.id.joint_recycler_view);
    }

    static RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The joints a list shows, by their text. */
    static List<String> bodies(RecyclerView list) {
        List<String> bodies = new ArrayList<>();
        // A null list yields an empty result, so bodies(feed(...)) can be polled before the tab is
        // built.
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
            bodies.add(((DailyJointAdapter) list.getAdapter()).getItem(i).getBody());
        }
        return bodies;
    }

    static JointModel item(RecyclerView list, int position) {
        return ((DailyJointAdapter) list.getAdapter()).getItem(position);
    }

    /** The row at this position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // A RecyclerView holds view holders only for rows it has laid out, so the row is scrolled
        // to first and then awaited until it is bound.
        list.scrollToPosition(position);
        Device.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The user pulls the list down to refresh it. */
    static void pull(RecyclerView list) throws Exception {
        // Assumes the list sits directly inside a SwipeRefreshLayout; the cast fails otherwise.
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
        // The refresh listener is private, so it is read by reflection under the support library's
        // field name and called directly, after setRefreshing(true), as a swipe gesture would do.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    static void tab(ProfileActivity activity, int tab) {
        ((TabLayout) activity.findViewById(R.id.tabanim_tabs)).getTabAt(tab).select();
        // Selecting a tab builds its page lazily, so this waits until the page's list exists.
        Device.waitFor(() -> feed(activity, tab) != null);
    }

    /** "Yes" on the dialog shown. */
    static void yes() {
        // The latest dialog may be a platform or an AppCompat AlertDialog; both expose the
        // positive button, but through different classes.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        // Returns only after the dialog is dismissed, so later steps see the outcome of the
        // answer.
        Device.waitFor(() -> !dialog.isShowing());
    }

    /** Taps an entry of the drop-down shown (a popup menu or the mention suggestions). */
    static void choose(int position) {
        // The latest popup window's content must be a ListView; rows are awaited because the popup
        // fills them after it is shown.
        ListView entries = (ListView) shadowOf(Device.app()).getLatestPopupWindow().getContentView();
        Device.waitFor(() -> entries.getChildCount() > position);
        entries.performItemClick(entries.getChildAt(position), position, position);
    }

    /** Types "@" and the start of a name into the field and picks the first suggestion. */
    static void mention(MultiAutoCompleteTextView field, String start) {
        // Waits until the suggestion adapter has at least one name; otherwise no popup could
        // appear.
        Device.waitFor(() -> field.getAdapter().getCount() > 0);
        field.requestFocus();
        // The cursor is put at the end before the name is typed, so the tokenizer sees "@An" at
        // the caret. Example: "Thanks " becomes "Thanks @An", and choosing the first suggestion
        // turns it into "Thanks @Ann@ ".
        field.append("@");
        field.setSelection(field.length());
        field.append(start);
        Device.waitFor(field::isPopupShowing);
        choose(0);
    }

    /** The started activity, built as the system would; for a link, the one it resolves to. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Class<T> type) {
        // Takes the next started intent and checks that the package manager resolves it to the
        // expected class, so implicit link intents are checked too. The activity is then built
        // from that same intent and given window focus.
        Device.waitFor(() -> shadowOf(Device.app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(type.getName(), Device.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
    }

    @Test
    public void feedsPageByViewedIdRefreshAndFollowOnlySuppliers() throws Exception {
        // Even numbers go to Ann and odd numbers to Bob, giving each of them 11 joints; "Joint 22"
        // is Ann's and the newest.
        for (int i = 1; i <= 22; i++) {
            joint(i % 2 == 0 ? ann : bob, "Joint " + i);
        }
        // Index 21 is the 22nd joint created, "Joint 22", so the first row should show one like
        // and two comments.
        State.Joint last = state.joints.get(21);
        last.likes.add(ann.id);
        state.comment(last, bob, "Nice");
        state.comment(last, ann, "Thanks");
        follow(bob, ann);
        ProfileActivity home = openJoints(bob);
        RecyclerView latest = feed(home, 0);
        // The first page holds 20 joints, newest first, so "Joint 2" and "Joint 1" are not loaded
        // yet.
        Device.waitFor(() -> bodies(latest).size() == 20);
        assertEquals("Joint 22", bodies(latest).get(0));
        assertEquals("40.7", item(latest, 0).getUser().getLatitude());
        View first = row(latest, 0);
        assertEquals("1", text(first, R.id.like_btn));
        assertEquals("2", text(first, R.id.comment_btn));

        // Scrolling to the last loaded row triggers the next page, bringing the list to 22 with
        // "Joint 1" at the end.
        latest.smoothScrollToPosition(19);
        Device.waitFor(() -> bodies(latest).size() == 22);
        assertEquals("Joint 1", bodies(latest).get(21));

        joint(ann, "Fresh one");
        // After a pull the new joint sits on top, ahead of the 22 already shown.
        pull(latest);
        Device.waitFor(() -> "Fresh one".equals(bodies(latest).get(0)));

        tab(home, 2);
        RecyclerView following = feed(home, 2);
        // Bob follows only Ann: her 11 numbered joints plus "Fresh one" make 12, and every row
        // must be hers.
        Device.waitFor(() -> bodies(following).size() == 12);
        for (int i = 0; i < 12; i++) {
            assertEquals(ann.id, item(following, i).getUser_id());
        }
    }

    @Test
    public void reopenedFeedShowsEachJointOnce() {
        joint(ann, "Old");
        State.Joint gone = joint(ann, "Soon gone");
        RecyclerView before = feed(openJoints(bob), 0);
        Device.waitFor(() -> bodies(before).size() == 2);
        // Removed on the server after the first feed showed two joints, so the reopened feed must
        // reflect the server rather than add to what was already loaded.
        state.joints.remove(gone);

        ProfileActivity again = openJoints(bob);
        Device.waitFor(() -> JointHelper.getCurrentJointList().size() == 1);
        Device.waitFor(() -> true);
        // "Old" appears exactly once and the new-joints banner stays hidden, so reopening replaces
        // the list instead of appending to it.
        assertEquals(1, Collections.frequency(bodies(feed(again, 0)), "Old"));
        assertEquals(View.GONE, again.findViewById(R.id.load_new_joints).getVisibility());
    }

    @Test
    public void trendingCountsTheTagsAndATileOpensItsSearch() {
        // Tags "#Chill", "#chill" and "#chill" fold into one "#chill" tile counting three, and
        // "#view" gets its own tile; the untagged joint adds no tile, so two tiles are expected,
        // "#chill" first.
        joint(ann, "Morning #Chill", "#Chill");
        State.Joint view = joint(bob, "Evening #chill #view", "#chill", "#view");
        view.imageUrl = server.baseUrl() + "/avatars/missing.png";
        joint(bob, "#chill again", "#chill");
        joint(ann, "Nothing tagged");
        ProfileActivity home = openJoints(ann);
        tab(home, 1);
        RecyclerView trending = feed(home, 1);
        Device.waitFor(() -> trending.getAdapter().getItemCount() == 2);
        assertEquals("#chill", text(row(trending, 0), R.id.trend_category_tv));
        assertEquals("#view", text(row(trending, 1), R.id.trend_category_tv));

        // Tapping the "#view" tile searches that tag, and only the one joint carrying it matches.
        row(trending, 1).findViewById(R.id.trending_card).performClick();
        JointSearchActivity search = open(JointSearchActivity.class);
        Device.waitFor(() -> bodies(list(search, R.id.joint_recycler_view)).size() == 1);
        assertEquals("Evening #chill #view", bodies(list(search, R.id.joint_recycler_view)).get(0));
    }

    @Test
    public void searchFindsAuthorsTagLinksAndMyJoints() {
        joint(ann, "Chilling #chill with @Bob@", "#chill");
        joint(bob, "Bob's #chill session", "#chill");
        joint(bob, "Bob alone");
        ProfileActivity home = openJoints(ann);
        StyleableEditText field = home.findViewById(R.id.search_view);
        // Searching "@Bob" from the main field lists Bob's two joints, newest first.
        field.setText("@Bob");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        JointSearchActivity byAuthor = open(JointSearchActivity.class);
        Device.waitFor(() -> bodies(list(byAuthor, R.id.joint_recycler_view))
                .equals(Arrays.asList("Bob alone", "Bob's #chill session")));

        RecyclerView latest = feed(home, 0);
        Device.waitFor(() -> bodies(latest).size() == 3);
        // Row 2 is the oldest joint, Ann's, whose message holds both a tag and a mention link.
        row(latest, 2).findViewById(R.id.header).performClick();
        JointDetailActivity detail = open(JointDetailActivity.class);
        TextView message = row(list(detail, R.id.hits_recycler_view), 0).findViewById(R.id.joint_message);
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        // links[1] opens the "#chill" search, which finds both tagged joints, newest first;
        // links[0] opens the mention search. The span array does not follow the order of the text.
        links[1].onClick(message);
        JointSearchActivity byTag = open(JointSearchActivity.class);
        Device.waitFor(() -> bodies(list(byTag, R.id.joint_recycler_view))
                .equals(Arrays.asList("Bob's #chill session", "Chilling #chill with @Bob@")));
        links[0].onClick(message);
        JointSearchActivity byMention = open(JointSearchActivity.class);
        Device.waitFor(() -> bodies(list(byMention, R.id.joint_recycler_view)).size() == 2);

        ((NavigationView) home.findViewById(R.id.main_drawer)).getMenu()
                .performIdentifierAction(R.id.navigation_item_profile, 0);
        Device.waitFor(() -> true);
        // My joints, opened from the profile, lists only the signed-in user's joint.
        home.findViewById(R.id.view_myjoints_btn).performClick();
        JointSearchActivity mine = open(JointSearchActivity.class);
        Device.waitFor(() -> bodies(list(mine, R.id.joint_recycler_view))
                .equals(Collections.singletonList("Chilling #chill with @Bob@")));
    }

    @Test
    public void commentsWithMentionsReachTheAuthorAndCanBeReported() {
        State.Joint joint = joint(ann, "Chilling #chill");
        State.Comment first = state.comment(joint, ann, "First!");
        ProfileActivity home = openJoints(bob);
        Device.waitFor(() -> bodies(feed(home, 0)).size() == 1);
        row(feed(home, 0), 0).findViewById(R.id.header).performClick();
        JointDetailActivity detail = open(JointDetailActivity.class);
        Device.waitFor(() -> Device.screenText(detail).contains("First!"));
        View send = detail.findViewById(R.id.send_comment);
        // Sending stays disabled while the comment field is empty.
        assertFalse(send.isEnabled());

        MultiAutoCompleteTextView hit = detail.findViewById(R.id.hit_et);
        hit.setText("Lost");
        state.setReady(false);  // the server is down: the post fails and can be sent again
        send.performClick();
        // After the failed post the send button is visible again, so the comment can be retried;
        // "Lost" never reaches the server.
        Device.waitFor(() -> send.getVisibility() == View.VISIBLE);
        state.setReady(true);
        hit.setText("Thanks ");
        mention(hit, "An");
        hit.append("for the tip");
        send.performClick();
        Device.waitFor(() -> joint.comments.size() == 2);
        // The stored body keeps the closing "@" of the mention, while the screen shows "@Ann"
        // without it.
        assertEquals("Thanks @Ann@ for the tip", joint.comments.get(1).body);
        Device.waitFor(() -> Device.screenText(detail).contains("Thanks @Ann for the tip"));
        // The push type is a JSON array string, and it goes to the joint author's device.
        assertEquals("[\"New Joint Comment\"]", state.pushes.get(0).type);
        assertEquals("ann-phone", state.pushes.get(0).deviceId);
        Device.waitFor(() -> state.messages.size() == 1);
        // The mention becomes a message in the buddies' conversation, with the shown text followed
        // by a joint reference built from the joint's id.
        assertEquals("Bob mentioned you in a comment: Thanks @Ann for the tip joint:[" + joint.id + "]",
                state.messages.get(0).body);
        assertEquals(500, state.messages.get(0).conversationId);

        // Row 0 of the list is the joint and row 1 the first comment, so the report carries the id
        // of "First!" and of its author, Ann.
        row(list(detail, R.id.hits_recycler_view), 1).findViewById(R.id.report_btn).performClick();
        choose(0);
        Intent report = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(first.id, report.getLongExtra("COMMENT_UID", 0));
        assertEquals(ann.id, report.getLongExtra("EXTRA_UID", 0));
    }

    @Test
    public void budCountsOncePerUserAndTheCounterListsLikers() {
        State.User cy = Device.member("cy@mail.example", "Cy", null);
        State.Joint joint = joint(ann, "Bud me");
        // Cy liked the joint before Bob, so the liker list should show Cy first.
        joint.likes.add(cy.id);
        ProfileActivity home = openJoints(bob);
        Device.waitFor(() -> bodies(feed(home, 0)).size() == 1);
        View bud = row(feed(home, 0), 0).findViewById(R.id.like_btn);
        bud.performClick();
        Device.waitFor(() -> joint.likes.contains(bob.id));
        // After a bud the button is disabled and shows 2, counting Cy's like and Bob's.
        assertFalse(bud.isEnabled());
        assertEquals("2", ((TextView) bud).getText().toString());

        row(feed(home, 0), 0).findViewById(R.id.header).performClick();
        JointDetailActivity detail = open(JointDetailActivity.class);
        View counter = row(list(detail, R.id.hits_recycler_view), 0).findViewById(R.id.who_like_btn);
        // With two likes stored, the counter reads "Liked by 1 others".
        assertEquals("Liked by 1 others", ((TextView) counter).getText().toString());
        counter.performClick();
        SuppliersActivity likers = open(SuppliersActivity.class);
        Device.waitFor(() -> ((ListView) likers.findViewById(R.id.supplier_list)).getCount() == 2);
        String shown = Device.screenText(likers);
        assertTrue(shown, shown.indexOf("Cy") < shown.indexOf("Bob"));
        // The server still has exactly two likes, so Bob's bud was recorded once.
        assertEquals(2, joint.likes.size());
    }

    @Test
    public void suppliersAreFollowedFromJointsAndFollowersRemoved() throws Exception {
        joint(ann, "Ann's joint");
        joint(bob, "Bob's joint");
        ProfileActivity home = openJoints(bob);
        RecyclerView latest = feed(home, 0);
        Device.waitFor(() -> bodies(latest).size() == 2);
        // Newest first: row 1 is Ann's joint, and subscribing to its author needs the dialog
        // confirmed.
        row(latest, 1).findViewById(R.id.subscribe_btn).performClick();
        yes();
        Device.waitFor(() -> item(latest, 1).getPreferred());
        // Bob's supplier set now holds Ann alone, and the Following tab shows only her joint.
        assertEquals(Collections.singleton(ann.id), state.suppliers.get(bob.id));
        tab(home, 2);
        Device.waitFor(() -> bodies(feed(home, 2)).equals(Collections.singletonList("Ann's joint")));

        row(latest, 1).findViewById(R.id.header).performClick();
        JointDetailActivity detail = open(JointDetailActivity.class);
        // The same button in the detail screen unfollows without a dialog, emptying Bob's set; the
        // Following tab empties only after a pull.
        row(list(detail, R.id.hits_recycler_view), 0).findViewById(R.id.subscribe_btn).performClick();
        Device.waitFor(() -> state.suppliers.get(bob.id).isEmpty());
        pull(feed(home, 2));
        Device.waitFor(() -> bodies(feed(home, 2)).isEmpty());

        State.User cy = Device.member("cy@mail.example", "Cy", null);
        follow(bob, ann);
        follow(cy, ann);
        signIn(ann, R.id.navigation_item_profile).findViewById(R.id.view_followers_btn).performClick();
        SuppliersActivity followers = open(SuppliersActivity.class);
        ListView rows = followers.findViewById(R.id.supplier_list);
        // Ann's followers are Bob and Cy, as set up just above.
        Device.waitFor(() -> rows.getChildCount() == 2);
        assertTrue(Device.screenText(followers).contains("Hello from Bob"));
        // both removals are confirmed before either answer arrives
        rows.getChildAt(0).findViewById(R.id.bt_pass).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        rows.getChildAt(1).findViewById(R.id.bt_pass).performClick();
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        yes();
        // Both confirmed removals go through: the list empties and neither follower keeps Ann as a
        // supplier.
        Device.waitFor(() -> rows.getAdapter().getCount() == 0);
        assertTrue(state.suppliers.get(bob.id).isEmpty());
        assertTrue(state.suppliers.get(cy.id).isEmpty());
    }

    /** The server's answer to one of the app's own calls, or the status it refused it with. */
    static Object call(Consumer<Callback<JsonElement>> request) {
        // A one-slot array lets the anonymous callback store its answer: the parsed JSON on
        // success, or the HTTP status as an Integer on failure.
        Object[] answer = {null};
        request.accept(new Callback<JsonElement>() {
            @Override
            public void success(JsonElement json, Response response) {
                answer[0] = json;
            }

            @Override
            public void failure(RetrofitError error) {
                answer[0] = error.getResponse().getStatus();
            }
        });
        // Blocks until either callback has run, so the caller gets a non-null result.
        Device.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    static List<Long> ids(Object joints) {
        List<Long> ids = new ArrayList<>();
        // Expects a JSON array of objects that each have a numeric "id".
        for (JsonElement joint : ((JsonElement) joints).getAsJsonArray()) {
            ids.add(joint.getAsJsonObject().get("id").getAsLong());
        }
        return ids;
    }

    @Test
    public void tagsMentionsPagingLikesAndTheFollowingFilter() {
        // "#" needs a name after it: the bare "#" and the "5" in "at 5" are not tags, while digits
        // and underscores within a tag are kept.
        assertEquals(Arrays.asList("#Chill", "#high_5"),
                JointHelper.getTags(new SpannableStringBuilder("#Chill at 5 with #high_5 # done")));
        // A mention runs from "@" to the next "@" and may hold spaces; the repeated "@Ann@" is
        // listed once.
        assertEquals(Arrays.asList("Ann", "Bob Doe"),
                JointHelper.getMentions(new SpannableStringBuilder("@Ann@ meets @Bob Doe@ and @Ann@ again")));

        long old = joint(ann, "Old #Chill", "#Chill").id;
        long mid = joint(bob, "Mid").id;
        long last = joint(ann, "Last").id;
        follow(bob, ann);
        Device.signIn(bob);
        ApiClient.HighThereApiInterface api = ApiClient.getClient();
        // With mid as the cursor only older joints come back, so the result is old alone.
        assertEquals(Arrays.asList(old), ids(call(done -> api.getDailyJoint(mid, 0, done))));
        // Bob follows Ann, so the preferred feed holds her two joints, newest first.
        assertEquals(Arrays.asList(last, old), ids(call(done -> api.getDailyJointPreferred("true", 0, done))));
        // The lowercase query matches the joint tagged "#Chill".
        assertEquals(Arrays.asList(old), ids(call(done -> api.getDailyJointHash("#chill", 0, done))));
        // An author query of "@ann doe" still returns both of Ann's joints, newest first.
        assertEquals(Arrays.asList(last, old), ids(call(done -> api.getDailyJointAuthor("@ann doe", 0, done))));
        // Passing last as the cursor drops it and everything newer, leaving old.
        assertEquals(Arrays.asList(old), ids(call(done -> api.getDailyJointAuthor("ann", last, 0, done))));
        assertEquals(Arrays.asList(mid), ids(call(done -> api.getMyDailyJoints("true", 0, done))));

        call(done -> api.addLikesToJoint(old, done));
        // A second like by the same user leaves the count at 1.
        JsonElement again = (JsonElement) call(done -> api.addLikesToJoint(old, done));
        assertEquals(1, again.getAsJsonObject().get("joint_likes_count").getAsInt());
        // A blank body and an empty comment are refused with status 422.
        assertEquals(422, call(done -> api.postDailyJoint(" ", "no-image", "no-video", new String[0], done)));
        assertEquals(422, call(done -> api.addCommentToJoint(old, "", done)));
    }
}
