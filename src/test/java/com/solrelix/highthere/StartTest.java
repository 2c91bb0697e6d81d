/*
 * Builds SplashActivity under Robolectric and advances the main looper two seconds for its timer.
 * It then checks where the app goes, given the server's readiness, the permission result and any
 * stored session.
 */
package com.solrelix.highthere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.solrelix.highthere.activities.LoginActivity;
import com.solrelix.highthere.activities.SplashActivity;
import com.solrelix.highthere.fragments.HighThereIntroFragment;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.server.ReplacementServer;
import com.solrelix.highthere.utils.UserHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start: the splash screen's checks and the server's readiness decide where the app goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PlayServices.class)
public class StartTest {

    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = Device.server();
        Device.grantPermissions();
        Device.giveLocation(40.7128, -74.0060);
    }

    /**
     * Returns the splash itself so tests can check its toasts and whether it started anything.
     */
    private SplashActivity splashAfterTimer() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    @Test
    public void readyServerOpensTheIntro() {
        splashAfterTimer();
        LoginActivity login = Device.follow();
        // With the server ready by default, the splash leads to LoginActivity showing the intro
        // fragment under its tag.
        assertTrue(login.getSupportFragmentManager().findFragmentByTag("HighThereIntroFragment")
                instanceof HighThereIntroFragment);
        TextView loginButton = login.findViewById(R.id.bt_login);
        assertEquals(login.getString(R.string.acct_log_in), loginButton.getText().toString());
    }

    @Test
    public void serverNotReadyKeepsTheSplash() {
        // Set before the splash is built, so its first check already sees an unready server.
        server.state().setReady(false);
        SplashActivity splash = splashAfterTimer();
        String unavailable = splash.getString(R.string.network_unavailable);
        Device.waitFor(() -> unavailable.equals(ShadowToast.getTextOfLatestToast()));
        // peekNextStartedActivity does not consume, and null means the splash started nothing.
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void anInterruptedPermissionPromptCountsAsRefused() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Request code 102 with empty permission and result arrays, as an interrupted prompt
        // delivers them, must still show a dialog.
        splash.onRequestPermissionsResult(102, new String[0], new int[0]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unknownSessionSignsTheStoredUserOut() {
        User stored = new User();
        // A session the server does not know. Following the splash must clear it from the stored
        // user.
        stored.setSession("_highthere_session=expired");
        UserHelper.saveCurrentUser(stored);

        splashAfterTimer();
        Device.follow();
        assertNull(UserHelper.getCurrentUser().getSession());
    }
}
