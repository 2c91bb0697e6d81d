/*
 * Tests the Hopper screen against the local server's seeded routes. Each test starts in `setUp`,
 * which grants permissions, sets the device location and keeps route 1 as `downtown`. The tests
 * open the Hopper through the main drawer and build the activity from the started intent, keeping
 * its controller so `tearDown` can destroy it. They then change the server's state inside
 * `synchronized (server.state())` and poke the app with a Pusher event, a failed-then-retried
 * load, the 12-second driver poll or a push notification. Finally they wait for the screen, the
 * map shapes recorded by `Device.Renderer` or the notification to show the change. Map checks
 * compare positions with `near` and look up markers by title with `marker`.
 */
package com.solrelix.highthere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.priberix.slideuppane.SlideUpPane;
import com.solrelix.highthere.activities.HopperActivity;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.server.HopperApi;
import com.solrelix.highthere.server.ReplacementServer;
import com.solrelix.highthere.server.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Hopper: routes, stops and the driver on the map and the sheet, live updates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PlayServices.class, Device.Geocoding.class, Device.Maps.class})
public class HopperTest {

    private ReplacementServer server;
    private State.HopperRoute downtown;
    // Set only once a test builds the activity; it stays null when a test fails earlier, which is
    // why `tearDown` checks it.
    private ActivityController<HopperActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = Device.server();
        Device.grantPermissions();
        Device.giveLocation(39.7392, -104.9903);
        // `hopperRoutes` is keyed by a `Long` route id, so the key 1L must be boxed as a long to
        // match.
        downtown = server.state().hopperRoutes.get(1L);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Running the activity through pause, stop and destroy ends its polling and Pusher
            // subscription work before the next test's server starts.
            controller.pause().stop().destroy();
        }
    }

    /** Opens the Hopper from the main screen's drawer and waits until its route, driver and live channel are up. */
    private HopperActivity openHopper(State.User user) {
        ProfileActivity main = Device.signIn(user);
        ((NavigationView) main.findViewById(R.id.main_drawer)).getMenu()
                .performIdentifierAction(R.id.navigation_item_hopper, 0);
        controller = Robolectric.buildActivity(HopperActivity.class, shadowOf(Device.app()).getNextStartedActivity()).setup();
        // Waiting for both the driver's marker and a Pusher subscriber on "hopper" ensures the
        // route loaded and live events will reach the screen before any test triggers one.
        Device.waitFor(() -> marker("The Hopper") != null && HopperApi.pusher().subscribers("hopper") > 0);
        return controller.get();
    }

    private static Device.Renderer marker(String title) {
        // Scans every recorded shape in order and returns the first whose title matches, or null
        // when none does; callers that dereference the result fail on a missing marker.
        for (Device.Renderer shape : Device.Renderer.shapes) {
            if (title.equals(shape.get("title"))) {
                return shape;
            }
        }
        return null;
    }

    private static String text(HopperActivity hopper, int id) {
        return ((TextView) hopper.findViewById(id)).getText().toString();
    }

    private static void near(LatLng expected, Object actual) {
        // A tolerance of 1e-4 degrees is roughly 11 m of latitude, enough to absorb rounding in
        // the map layer.
        assertEquals(expected.latitude, ((LatLng) actual).latitude, 1e-4);
        assertEquals(expected.longitude, ((LatLng) actual).longitude, 1e-4);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void showsRoutesStopsAndTheDriverAndReloadsOnPusherEvents() {
        HopperActivity hopper = openHopper(Device.member("ann@mail.example", "Ann", "Go out"));
        List<LatLng> line = null;
        for (Device.Renderer shape : Device.Renderer.shapes) {
            // Keeps the last shape that has points, so `line` ends as the route polyline drawn
            // last; shapes without points leave it unchanged.
            line = shape.get("points") != null ? (List<LatLng>) shape.get("points") : line;
        }
        for (State.HopperStop stop : downtown.stops) {
            LatLng at = new LatLng(stop.latitude, stop.longitude);
            near(at, marker(stop.name).get("position"));
            // With `geodesic` false and a 5 m tolerance, each stop must lie on the drawn route
            // line within 5 metres.
            assertTrue(stop.name, PolyUtil.isLocationOnPath(at, line, false, 5));
        }
        // This is the driver's seeded position for the Downtown Loop.
        near(new LatLng(39.7505, -104.9968), marker("The Hopper").get("position"));
        assertEquals("Downtown Loop", text(hopper, R.id.hopper_title));
        assertEquals(hopper.getString(R.string.running), text(hopper, R.id.hopper_status));
        assertEquals(hopper.getString(R.string.on_route), text(hopper, R.id.leg_status));
        assertEquals("16th Street Mall", text(hopper, R.id.right_stop));
        assertEquals("Capitol Hill", text(hopper, R.id.upcoming_right_stop));
        SlideUpPane pane = hopper.findViewById(R.id.pane);
        View header = hopper.findViewById(R.id.bootom_sheet_header);
        header.performClick();
        // The first header tap raises the pane to its 0.45 stop, and the second tap returns it to
        // 0.
        assertEquals(0.45f, pane.getCurrentStop(), 0);
        header.performClick();
        assertEquals(0f, pane.getCurrentStop(), 0);

        // the Hopper reaches its next stop
        synchronized (server.state()) {
            // Stop index 1 with `atStop` true puts the Hopper at "16th Street Mall", which the
            // notification text below names.
            downtown.stop = 1;
            downtown.atStop = true;
        }
        // The event name carries the route id and the payload is empty, so the app must reload the
        // route from the server to see the change.
        HopperApi.pusher().trigger("hopper", "update_route_" + downtown.id, "{}");
        // At a stop the leg status flips to "not on route" while the right and upcoming stops stay
        // the same.
        Device.waitFor(() -> hopper.getString(R.string.not_on_route).equals(text(hopper, R.id.leg_status)));
        assertEquals("16th Street Mall", text(hopper, R.id.right_stop));
        assertEquals("Capitol Hill", text(hopper, R.id.upcoming_right_stop));
        Notification notification = shadowOf((NotificationManager) hopper.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("The Hopper is at 16th Street Mall", notification.extras.getString(Notification.EXTRA_TEXT));

        // the routes change
        synchronized (server.state()) {
            downtown.name = "Downtown Late Loop";
            // The new route is given as a name followed by flat triples of stop name, latitude and
            // longitude; here it has one stop.
            server.state().hopperRoute("Cherry Creek Shuttle", new Object[]{"Cherry Creek Mall", 39.7170, -104.9530});
        }
        HopperApi.pusher().trigger("hopper", "update_routes", "{}");
        Device.waitFor(() -> "Downtown Late Loop".equals(text(hopper, R.id.hopper_title)));
        hopper.findViewById(R.id.routes).performClick();
        ListAdapter routes = ((ListView) hopper.findViewById(R.id.list_view)).getAdapter();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < routes.getCount(); i++) {
            names.add(routes.getItem(i));
        }
        // The renamed route keeps its place, the seeded "Highlands Night Ride" follows, and the
        // new shuttle comes last.
        assertEquals(List.of("Downtown Late Loop", "Highlands Night Ride", "Cherry Creek Shuttle"), names);
    }

    @Test
    public void aFailedFirstLoadIsOfferedAgainAndARouteWithoutStopsOpens() {
        synchronized (server.state()) {
            // Clearing the stops before sign-in makes the Downtown Loop a route with no stops,
            // which the end of this test opens.
            downtown.stops.clear();
        }
        ProfileActivity main = Device.signIn(Device.member("cy@mail.example", "Cy", "Go out"));
        // While the server is not ready the Hopper's first load fails, which should bring up the
        // error dialog instead of the route.
        server.state().setReady(false);
        ((NavigationView) main.findViewById(R.id.main_drawer)).getMenu()
                .performIdentifierAction(R.id.navigation_item_hopper, 0);
        controller = Robolectric.buildActivity(HopperActivity.class, shadowOf(Device.app()).getNextStartedActivity()).setup();
        HopperActivity hopper = controller.get();
        String error = hopper.getString(R.string.error);
        Device.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && error.contentEquals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        // The server is made ready again before the dialog's retry button is pressed, so the retry
        // succeeds.
        server.state().setReady(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> "Downtown Loop".equals(text(hopper, R.id.hopper_title)));

        hopper.findViewById(R.id.routes).performClick();
        ListView routes = hopper.findViewById(R.id.list_view);
        Device.waitFor(() -> routes.getChildCount() == 2);
        // Position 0 is the stopless Downtown Loop; the half-second run lets the screen settle,
        // and its title must still show.
        routes.performItemClick(routes.getChildAt(0), 0, 0);
        Device.runFor(Duration.ofMillis(500));
        assertEquals("Downtown Loop", text(hopper, R.id.hopper_title));
    }

    @Test
    public void pollsTheDriverEvery12SecondsAndRefreshesOnAHopperOnStopPush() {
        State.User bea = Device.member("bea@mail.example", "Bea", "Go out");
        HopperActivity hopper = openHopper(bea);
        // The wall-clock start is recorded to prove below that the new driver data came from a
        // later poll, not from the load that opened the screen.
        long placed = System.currentTimeMillis();
        State.HopperDriver driver = server.state().hopperDrivers.get(downtown.driverId);
        synchronized (server.state()) {
            driver.latitude = 39.7480;
            driver.longitude = -104.9935;
            driver.eta = "1 min";
        }
        Device.waitFor(() -> "1 min".equals(text(hopper, R.id.time_travel)));
        // More than 10 seconds passing shows the update arrived on the 12-second poll.
        assertTrue(System.currentTimeMillis() - placed > 10000);
        // The looper runs nine seconds so the marker's move animation completes before its
        // position is checked.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);  // the marker glides there
        near(new LatLng(39.7480, -104.9935), marker("The Hopper").get("position"));

        // a "Hopper On Stop" push refreshes the open Hopper
        Device.runServices();
        // The services run first so the device registers for pushes; `bea.deviceIds` becoming
        // non-empty shows registration reached the server.
        Device.waitFor(() -> !bea.deviceIds.isEmpty());
        synchronized (server.state()) {
            // Stop index 2 at a stop makes Capitol Hill the right stop and Union Station the
            // upcoming one.
            downtown.stop = 2;
            downtown.atStop = true;
        }
        server.state().push(bea, "[\"Hopper On Stop\"]", "The Hopper is at Capitol Hill");
        Device.waitFor(() -> {
            // Services are run on each poll so the push delivered to the device is handled and can
            // refresh the open Hopper.
            Device.runServices();
            return "Capitol Hill".equals(text(hopper, R.id.right_stop));
        });
        assertEquals("Union Station", text(hopper, R.id.upcoming_right_stop));
    }
}
