/*
 * Robolectric tests of how LoginActivity asks for location and reacts to the answer. Each test
 * builds LoginActivity and delivers the permission result itself through
 * onRequestPermissionsResult, with request code 102. It then checks the coordinates saved on
 * UserHelper's current user, the wait dialog shown while no fix exists, or the NoLocationActivity
 * flow that leads to the app's settings.
 */
package com.solrelix.highthere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.solrelix.highthere.activities.LoginActivity;
import com.solrelix.highthere.activities.NoLocationActivity;
import com.solrelix.highthere.utils.UserHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The intro's location flow: the permission prompt, waiting for a first fix, and
 * NoLocationActivity when it is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PlayServices.class)
public class LocationPermissionTest {

    /**
     * Passed as the permissions argument of each result; the matching grant values are 0,
     * PERMISSION_GRANTED, and -1, PERMISSION_DENIED.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    @Before
    public void setUp() throws Exception {
        Device.server();
        Device.giveLocation(47.6062, -122.3321);
    }

    @Test
    public void grantingThePromptStoresTheLocation() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.PermissionsRequest prompt = shadowOf(login).getLastRequestedPermission();
        // The request code the activity used, which the tests echo back in
        // onRequestPermissionsResult.
        assertEquals(102, prompt.requestCode);

        // Granted in the shadow application as well as in the result array, so the app and the
        // system agree on the grant.
        Device.grantPermissions();
        login.onRequestPermissionsResult(102, LOCATION, new int[]{0});
        // The fix from setUp is saved as strings on the current user.
        assertEquals("47.6062", UserHelper.getCurrentUser().getLatitude());
        assertEquals("-122.3321", UserHelper.getCurrentUser().getLongitude());
    }

    @Test
    public void withoutALastFixTheFirstFixEndsTheWaitAndLeavingEndsTracking() {
        ShadowLocationManager locations = shadowOf((LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE));
        // Neither provider has a last known fix, so the activity must show a wait dialog and
        // listen for a live update.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Device.grantPermissions();
        login.get().onRequestPermissionsResult(102, LOCATION, new int[]{0});
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());

        // A new fix reaches the registered listener, which closes the wait dialog and saves the
        // new latitude.
        Device.giveLocation(39.7392, -104.9903);
        Device.waitFor(() -> !wait.isShowing());
        assertEquals("39.7392", UserHelper.getCurrentUser().getLatitude());
        // Destroying the activity must remove every location listener it registered.
        login.pause().stop().destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void refusedLocationLeadsToSettingsAndBack() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A denied result leads to NoLocationActivity.
        login.onRequestPermissionsResult(102, LOCATION, new int[]{-1});
        NoLocationActivity noLocation = Device.follow();
        noLocation.findViewById(R.id.bt_open_settings).performClick();
        Intent settings = shadowOf(noLocation).getNextStartedActivity();
        // The settings button opens this app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.solrelix.highthere", settings.getDataString());

        // Not asked twice: the next start opens NoLocationActivity, whose OK checks again.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // On the next start LoginActivity opens NoLocationActivity for a result instead of asking
        // again; the test builds that activity from the same intent.
        Intent request = shadowOf(again).getNextStartedActivityForResult().intent;
        NoLocationActivity second = Robolectric.buildActivity(NoLocationActivity.class, request).setup().get();
        Device.grantPermissions();
        second.findViewById(R.id.bt_ok).performClick();
        assertTrue(second.isFinishing());
        // The finished activity's result is handed back to LoginActivity by hand, which then reads
        // the fix.
        shadowOf(again).receiveResult(request, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
        assertEquals("47.6062", UserHelper.getCurrentUser().getLatitude());
    }
}
