/*
 * Runs the people features as Ann against a ReplacementServer that setUp seeds with three other
 * members. Bo is about a mile and a half from the device, Cy roughly 80 miles away and Dee in Los
 * Angeles. Tests drive the card deck on the main screen, the connections and search screens, the
 * report form and a legacy connections screen. They then check the server's connections, hidden,
 * suppliers and reports records. Helpers find list rows by the name they show (row), confirm the
 * latest dialog (positive), long-press a row to pick an action-mode item (actOn), and open the
 * connections screen from the drawer (openConnections).
 */
package com.solrelix.highthere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrelix.highthere.activities.ConnectionActivity;
import com.solrelix.highthere.activities.ConnectionDetailActivity;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.activities.ReportActivity;
import com.solrelix.highthere.activities.SearchActivity;
import com.solrelix.highthere.fragments.BuddiesListFragment;
import com.solrelix.highthere.server.ReplacementServer;
import com.solrelix.highthere.server.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

/**
 * Meeting people, requests and buddies, searching and reporting, with several users around New
 * York and one in Los Angeles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PlayServices.class, Device.Geocoding.class})
public class PeopleTest {

    // Created fresh in setUp. Tests seed requests and joints through its state(), and what the
    // server holds when a screen loads is what that screen shows.
    private ReplacementServer server;
    private State.User ann;
    private State.User bo;
    private State.User cy;
    private State.User dee;
    // The signed-in user's main screen, set by each test. card, actOn and selecting all read it.
    private ProfileActivity main;

    @Before
    public void setUp() throws Exception {
        server = Device.server();
        Device.grantPermissions();
        Device.giveLocation(40.7128, -74.0060);
        // Ann sits at the device's own location and is the viewer in most tests.
        ann = at(Device.member("ann@mail.example", "Ann", "Go out"), 40.7128, -74.0060, "female");
        // Bo is about 1.2 miles north and 0.8 miles east of Ann, roughly a mile and a half in all.
        // The deck test expects his distance text to start with the miles string for 1.
        bo = at(Device.member("bo@mail.example", "Bo", "Go out"), 40.73, -73.99, "male");
        // Cy is roughly 80 miles from Ann. Bo is the only male, so a female-only filter leaves Cy
        // and Dee.
        cy = at(Device.member("cy@mail.example", "Cy", "Stay in"), 39.95, -75.16, "female");
        dee = at(Device.member("dee@mail.example", "Dee", "Chat"), 34.05, -118.24, "female");
    }

    // Writes the position and gender into the given object and returns it, so setup can wrap
    // Device.member in one line.
    private static State.User at(State.User user, double latitude, double longitude, String gender) {
        user.latitude = latitude;
        user.longitude = longitude;
        user.gender = gender;
        return user;
    }

    private String card() {
        // The always-true condition gives Device.waitFor a turn before the card's name is read.
        // Callers put card() inside their own waits, so the read is retried until the expected
        // name shows.
        Device.waitFor(() -> true);
        return ((TextView) main.findViewById(R.id.tv_user_first_name)).getText().toString();
    }

    private static void positive() {
        // Accepts either the platform or the support-library AlertDialog as the latest dialog. Any
        // other dialog fails the cast, and when there is no dialog at all the call fails on null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        // Waiting for the dialog to close keeps the next step from acting while it is still up.
        Device.waitFor(() -> !dialog.isShowing());
    }

    /** The list row (a direct child of its list) that shows this name. */
    private static View row(View root, String name) {
        // The text must match in full. The search then climbs to the ancestor whose parent is a
        // RecyclerView or ListView. A matching text outside any list climbs past the root and ends
        // in an exception rather than returning null.
        if (root instanceof TextView && name.contentEquals(((TextView) root).getText())) {
            View view = root;
            while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)
                    && !(view.getParent() instanceof ListView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        // Searches depth-first through visible groups only, so rows inside a hidden or gone
        // container are not found, and the first match in child order wins.
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tap(View view, int action) {
        long now = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The event lands at the view's centre in its own coordinates, with down time and event
        // time equal. Callers send one DOWN and one UP to make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    @Test
    public void deckGoesThroughHighThereByeThereAndRewind() {
        main = Device.signIn(ann);
        // Bo is the nearest other member, so his is the first card.
        Device.waitFor(() -> "Bo".equals(card()));
        assertTrue(((TextView) main.findViewById(R.id.tv_user_distance)).getText().toString()
                .startsWith(main.getString(R.string.miles, 1)));
        main.findViewById(R.id.bt_connect).performClick();
        // Connecting asks for confirmation. Once it is given, the deck moves on to Cy and the
        // server holds one request, sent by Ann to Bo.
        positive();
        Device.waitFor(() -> "Cy".equals(card()));
        State.Connection request = server.state().connections.values().iterator().next();
        assertEquals(ann.id, request.senderId);
        assertEquals(bo.id, request.recipientId);

        // Passing on Cy adds Cy to Ann's hidden set. With no one else left, the
        // update-search-distance message shows, and a dialog is then closed with positive().
        main.findViewById(R.id.bt_next).performClick();
        String nobodyNew = main.getString(R.string.update_search_distance);
        Device.waitFor(() -> Device.screenText(main).contains(nobodyNew));
        assertTrue(server.state().hidden.get(ann.id).contains(cy.id));
        positive();
        // Rewind brings Cy back. The main looper is run two seconds ahead so that work posted with
        // a delay can run before the card is read.
        main.findViewById(R.id.bt_rewind).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Device.waitFor(() -> "Cy".equals(card()));
        main.findViewById(R.id.bt_connect).performClick();
        // There are now two connections, Ann to Bo and Ann to Cy, and the rewind has taken Cy out
        // of the hidden set again.
        Device.waitFor(() -> server.state().connections.size() == 2);
        assertTrue(server.state().hidden.get(ann.id).isEmpty());
    }

    @Test
    public void filtersAskForGenderAndDistance() {
        main = Device.signIn(ann);
        Device.waitFor(() -> "Bo".equals(card()));
        // The first click opens the filters. The second click, after the choices, applies them,
        // and the deck then starts at Cy.
        main.findViewById(R.id.filter_bt).performClick();
        main.findViewById(R.id.bt_gender_female).performClick();
        ((SeekBar) main.findViewById(R.id.seekbar_distance)).setProgress(59);
        assertEquals(main.getString(R.string.global), ((TextView) main.findViewById(R.id.tv_search_distance)).getText().toString());
        main.findViewById(R.id.filter_bt).performClick();
        Device.waitFor(() -> "Cy".equals(card()));
        main.findViewById(R.id.bt_next).performClick();
        Device.waitFor(() -> "Dee".equals(card()));
    }

    @Test
    public void fullProfileFromTheCardFollowsAndConnects() {
        server.state().joint(bo, "Rolling one at the park");
        main = Device.signIn(ann);
        Device.waitFor(() -> "Bo".equals(card()));
        View picture = main.findViewById(R.id.profile_pic);
        // A DOWN then an UP on the picture open the full profile in ConnectionDetailActivity,
        // which Device.follow returns.
        tap(picture, MotionEvent.ACTION_DOWN);
        tap(picture, MotionEvent.ACTION_UP);
        ConnectionDetailActivity profile = Device.follow();
        String shown = Device.screenText(profile);
        assertTrue(shown, shown.contains("Bo") && shown.contains("Hello from Bo"));
        Device.waitFor(() -> Device.screenText(profile).contains("Rolling one at the park"));
        // The first click subscribes after a confirmation and adds Bo to Ann's suppliers. The
        // second click unsubscribes without a dialog and removes him.
        profile.findViewById(R.id.joint_subscribe).performClick();
        positive();
        com.solrelix.highthere.fragments.ConnectionProfileFragment shownProfile =
                (com.solrelix.highthere.fragments.ConnectionProfileFragment) profile.getSupportFragmentManager()
                        .findFragmentByTag(com.solrelix.highthere.fragments.ConnectionProfileFragment.TAG);
        Device.waitFor(shownProfile::isSubscribed);
        assertTrue(server.state().suppliers.get(ann.id).contains(bo.id));
        profile.findViewById(R.id.joint_subscribe).performClick();
        Device.waitFor(() -> !server.state().suppliers.get(ann.id).contains(bo.id));
        profile.findViewById(R.id.bt_connect).performClick();
        // Confirms only when the latest dialog is a platform AlertDialog that is still showing;
        // otherwise the connect goes on with no dialog step.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            positive();
        }
        Device.waitFor(() -> server.state().connections.size() == 1);
    }

    @Test
    public void acceptedRequestMakesBuddiesOnBothSidesAndADeclinedOneGoes() {
        // Ann has two incoming requests, from Bo and Cy, and one outgoing request to Dee. The
        // screen counts as loaded once Cy's row shows.
        State.Connection fromBo = server.state().request(bo, ann);
        State.Connection fromCy = server.state().request(cy, ann);
        server.state().request(ann, dee);
        main = openConnections(ann, "Cy");
        // Accepting Bo's request sets the status to approved on the same Connection object the
        // test holds.
        row(main.getWindow().getDecorView(), "Bo").findViewById(R.id.bt_connect).performClick();
        Device.waitFor(() -> "approved".equals(fromBo.status));
        // Passing on Cy deletes that request and also adds Cy to Ann's hidden set.
        row(main.getWindow().getDecorView(), "Cy").findViewById(R.id.bt_pass).performClick();
        Device.waitFor(() -> !server.state().connections.containsKey(fromCy.id));
        assertTrue(server.state().hidden.get(ann.id).contains(cy.id));

        // Bo sees Ann among his buddies.
        openConnections(bo, "Ann");
    }

    /** Signs the user in and opens the connections screen from the drawer, once the named rows show. */
    private static ProfileActivity openConnections(State.User user, String... names) {
        // With no names given, the method returns right after the drawer action without waiting
        // for any row.
        ProfileActivity screen = Device.signIn(user);
        ((NavigationView) screen.findViewById(R.id.main_drawer)).getMenu()
                .performIdentifierAction(R.id.navigation_item_connection, 0);
        for (String name : names) {
            Device.waitFor(() -> row(screen.getWindow().getDecorView(), name) != null);
        }
        return screen;
    }

    /** Long-presses the named row, which starts the action mode, and picks this item of it. */
    private void actOn(String name, int item) throws Exception {
        View row = row(main.getWindow().getDecorView(), name);
        // The row is a direct child of the list, so its getX and getY are in the list's
        // coordinates, which is what dispatchTouchEvent on the list expects.
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) row.getParent();
        long now = SystemClock.uptimeMillis();
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A second of main-looper time between DOWN and UP is well past the platform's long-press
        // timeout, so the press counts as long and should start the action mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));

        BuddiesListFragment buddies = selecting();
        assertNotNull("action mode started", buddies);
        // The mode is read from the fragment's private actionMode field. Its menu item is then
        // passed straight to onActionItemClicked, without tapping any toolbar view.
        ActionMode mode = ReflectionHelpers.getField(buddies, "actionMode");
        buddies.onActionItemClicked(mode, mode.getMenu().findItem(item));
    }

    /** The buddies list whose action mode is open, or null. */
    private BuddiesListFragment selecting() {
        // Throws if no BuddiesFragment is found under its TAG. Otherwise it returns the first
        // child page that is a list with an open action mode.
        for (android.support.v4.app.Fragment page : main.getSupportFragmentManager()
                .findFragmentByTag(com.solrelix.highthere.fragments.BuddiesFragment.TAG).getChildFragmentManager().getFragments()) {
            if (page instanceof BuddiesListFragment && ReflectionHelpers.getField(page, "actionMode") != null) {
                return (BuddiesListFragment) page;
            }
        }
        return null;
    }

    @Test
    public void longPressSelectsConnectionsToDelete() throws Exception {
        // Both connections are approved, so Bo and Cy both show as buddies; the conversation id
        // gives Bo's connection a conversation.
        State.Connection withBo = server.state().request(ann, bo);
        withBo.status = "approved";
        withBo.conversationId = 77;
        State.Connection withCy = server.state().request(cy, ann);
        withCy.status = "approved";
        main = openConnections(ann, "Bo", "Cy");

        // a long press below the rows selects nothing
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView)
                row(main.getWindow().getDecorView(), "Bo").getParent();
        long now = SystemClock.uptimeMillis();
        // x 10 and the list's last pixel row lie below both rows. Had this press selected Bo, the
        // delete below would remove him too and the key check would fail.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, list.getHeight() - 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 10, list.getHeight() - 1, 0));

        actOn("Cy", R.id.action_delete);
        positive();
        Device.waitFor(() -> server.state().connections.size() == 1);
        // Only Bo's connection is left, so the delete touched just the long-pressed row.
        assertEquals(Collections.singleton(withBo.id), server.state().connections.keySet());
    }

    @Test
    public void aReportedBuddyIsDroppedAndTheOtherStays() throws Exception {
        server.state().request(ann, bo).status = "approved";
        State.Connection withCy = server.state().request(cy, ann);
        withCy.status = "approved";
        main = openConnections(ann, "Bo", "Cy");
        // The action waits until both connections are loaded into the screen's connection list.
        Device.waitFor(() -> main.getConnectionList() != null && main.getConnectionList().size() == 2);
        actOn("Bo", R.id.action_report);
        // Reporting starts ReportActivity for a result. The test builds that activity itself from
        // the same intent and later hands its result back.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, request).setup().get();
        ListView categories = report.findViewById(R.id.report_listview);
        // There are six report categories. Position 1 is picked, which the other report test shows
        // is stored as Harassment.
        Device.waitFor(() -> categories.getAdapter().getCount() == 6);
        categories.performItemClick(categories.getChildAt(1), 1, 1);
        ((EditText) report.findViewById(R.id.note_et)).setText("Rude messages");
        report.findViewById(R.id.bt_report_submit).performClick();
        Device.waitFor(report::isFinishing);

        // Feeding the report's result back to the main screen is what drops Bo's row and ends the
        // action mode.
        shadowOf(main).receiveResult(request, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
        View screen = main.getWindow().getDecorView();
        Device.waitFor(() -> row(screen, "Bo") == null && row(screen, "Cy") != null);
        assertEquals(Collections.singleton(withCy.id), server.state().connections.keySet());
        assertNull("action mode ended", selecting());

        actOn("Cy", R.id.action_report);
        Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
        // The new report targets Cy, so the selection made after the first report no longer points
        // at Bo. The 0 is only the default used when the extra is missing.
        assertEquals(cy.id, again.getLongExtra(ReportActivity.EXTRA_USER_ID, 0));
    }

    @Test
    public void searchFindsPeopleByNameAndConnects() {
        server.state().request(ann, bo).status = "approved";
        main = openConnections(ann);
        Device.waitFor(() -> main.findViewById(R.id.tabanim_viewpager) != null);
        ((ViewPager) main.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2);
        EditText search = main.findViewById(R.id.search_view);
        // The query is in upper case and ends with a space.
        search.setText("DEE ");
        server.state().setReady(false);  // the server is down: the first search fails and stops its spinner
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        SearchActivity failed = Device.follow();
        Device.waitFor(() -> failed.findViewById(R.id.progress_1).getVisibility() == View.GONE);
        server.state().setReady(true);
        // Deb joins only after the failed search. The second query, DE, must find both Dee and Deb
        // but not Bo, who is already Ann's buddy.
        Device.member("deb@mail.example", "Deb", "Chat");
        search.setText("DE ");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        View results = ((SearchActivity) Device.follow()).getWindow().getDecorView();
        Device.waitFor(() -> row(results, "Dee") != null && row(results, "Deb") != null);
        assertNull(row(results, "Bo"));
        ListView rows = (ListView) row(results, "Dee").getParent();
        synchronized (server.state()) {  // both connects go out, top row first, before either answer comes
            // Rows 0 and 1 are whichever of Dee and Deb the list shows first. Three connections
            // then means Bo's plus one for each click.
            rows.getChildAt(0).findViewById(R.id.bt_connect).performClick();
            rows.getChildAt(1).findViewById(R.id.bt_connect).performClick();
        }
        Device.waitFor(() -> server.state().connections.size() == 3);
        // Both rows leave the results once their requests have been made.
        Device.waitFor(() -> row(results, "Dee") == null && row(results, "Deb") == null);
    }

    @Test
    public void reportNeedsACategoryAndANote() {
        main = Device.signIn(ann);
        Device.waitFor(() -> "Bo".equals(card()));
        // The options dialog on Bo's card leads to the report form, which is started for a result.
        main.findViewById(R.id.bt_options).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.bt_report).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, request).setup().get();
        ListView categories = report.findViewById(R.id.report_listview);
        Device.waitFor(() -> categories.getAdapter().getCount() == 6);

        // Submitting with no category and no note only shows the not-completed toast.
        report.findViewById(R.id.bt_report_submit).performClick();
        assertEquals(report.getString(R.string.report_not_completed), ShadowToast.getTextOfLatestToast());
        categories.performItemClick(categories.getChildAt(1), 1, 1);
        ((EditText) report.findViewById(R.id.note_et)).setText("   ");
        report.findViewById(R.id.bt_report_submit).performClick();
        assertTrue(server.state().reports.isEmpty());
        ((EditText) report.findViewById(R.id.note_et)).setText("Rude messages");
        report.findViewById(R.id.bt_report_submit).performClick();
        Device.waitFor(report::isFinishing);
        State.Report stored = server.state().reports.get(0);
        assertEquals(bo.id, stored.reportedId);
        // Category position 1 is stored as Harassment.
        assertEquals("Harassment", stored.category);

        shadowOf(main).receiveResult(request, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
        // Once the report's result comes back, the deck moves past Bo to Cy.
        Device.waitFor(() -> "Cy".equals(card()));
    }

    @Test
    public void legacyConnectionsScreenListsChatsAndRequestsAndDeletesOne() {
        // Bo is an approved buddy and Cy's request is still pending, so the legacy screen shows a
        // row for each.
        server.state().request(ann, bo).status = "approved";
        server.state().request(cy, ann);
        main = Device.signIn(ann);
        main.showConnections();
        ConnectionActivity legacy = Device.follow();
        View screen = legacy.getWindow().getDecorView();
        Device.waitFor(() -> row(screen, "Bo") != null && row(screen, "Cy") != null);

        // A new buddy shows after a pull to refresh; then Bo is deleted.
        server.state().request(ann, dee).status = "approved";
        ListView chats = (ListView) row(screen, "Bo").getParent();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(chats.getParent(), "mListener")).onRefresh();
        Device.waitFor(() -> row(screen, "Dee") != null);
        // Checking Bo's row starts the list's multiple-choice action mode. The mode and its
        // callback are then read from ListView's private fields.
        chats.setItemChecked(chats.getPositionForView(row(screen, "Bo")), true);
        ActionMode mode = ReflectionHelpers.getField(chats, "mChoiceActionMode");
        ActionMode.Callback actions = ReflectionHelpers.getField(chats, "mMultiChoiceModeCallback");
        actions.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_delete));
        positive();
        Device.waitFor(() -> row(screen, "Bo") == null);
        assertNotNull(row(screen, "Dee"));
        // Two connections stay: Ann with Dee, and Cy's pending request.
        assertEquals(2, server.state().connections.size());
    }
}
