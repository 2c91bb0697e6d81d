/*
 * Drives LoginActivity and the screens it leads to under Robolectric, against a ReplacementServer
 * whose State each test seeds and later reads back. The usual path is: user() stores an account on
 * the server, signIn() builds LoginActivity, fills the email and password fields and clicks login,
 * and nextScreen() waits for the application to start an activity and takes that start off the
 * queue. The assertions then compare the started class, the session and names in UserHelper's
 * current user, and fields the app wrote into the server's State.User.
 */
package com.solrelix.highthere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solrelix.highthere.activities.CreateAccountEditInfoActivity;
import com.solrelix.highthere.activities.EnergyLevelMoreInfoActivity;
import com.solrelix.highthere.activities.FBLoginActivity;
import com.solrelix.highthere.activities.LoginActivity;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.activities.SplashActivity;
import com.solrelix.highthere.server.ReplacementServer;
import com.solrelix.highthere.server.State;
import com.solrelix.highthere.utils.UserHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/**
 * Signing in from the intro screen, and where the app goes after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PlayServices.class)
public class SignInTest {

    /**
     * Reassigned from Device.server() before every test; tests create users on its state and read
     * back what the app stored there.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = Device.server();
        // Runs before each test, so every activity a test builds sees granted permissions and the
        // coordinates 40.7128, -74.0060.
        Device.grantPermissions();
        Device.giveLocation(40.7128, -74.0060);
    }

    /**
     * Seeds a server account with password secret123 and first name Ann. With pictures, one image
     * URL under the server's own base URL is added. With profile, energy level, ingestion method,
     * interests and story are filled. The returned object is the server's own record, so a test
     * can later read the values the app wrote into it.
     */
    private State.User user(String email, boolean pictures, boolean profile) {
        State.User user = server.state().newUser(email);
        user.password = "secret123";
        user.firstName = "Ann";
        if (pictures) {
            user.imageUrls.add(server.baseUrl() + "/sample-media-bucket/images/albums/ann.jpg");
        }
        if (profile) {
            user.energyLevel = "High";
            user.ingestionMethod = "Edibles";
            user.interests = "Food,Music";
            user.myStory = "Hi";
        }
        return user;
    }

    private LoginActivity signIn(String email, String password) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_sign_in_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_sign_in_password)).setText(password);
        // The click only starts the sign-in; callers wait for its outcome through nextScreen, a
        // fragment tag or a toast.
        login.findViewById(R.id.bt_login).performClick();
        return login;
    }

    private Intent nextScreen() {
        // peekNextStartedActivity leaves the start queued while waiting; getNextStartedActivity
        // then removes it, so a second call waits for the start after it.
        Device.waitFor(() -> shadowOf(Device.app()).peekNextStartedActivity() != null);
        return shadowOf(Device.app()).getNextStartedActivity();
    }

    @Test
    public void completeProfileGoesToTheMainScreen() {
        // A user with both pictures and a full profile skips every setup step.
        user("ann@mail.example", true, true);
        signIn("ann@mail.example", "secret123");
        assertEquals(ProfileActivity.class.getName(), nextScreen().getComponent().getClassName());
        // A session is stored only after the server accepts the sign-in.
        assertNotNull(UserHelper.getCurrentUser().getSession());
        assertEquals("Ann", UserHelper.getCurrentUser().getFirst_name());
    }

    @Test
    public void userWithoutPicturesGetsThePhotoStep() {
        user("bob@mail.example", false, false);
        LoginActivity login = signIn("bob@mail.example", "secret123");
        // Without pictures the photo step appears as a fragment inside LoginActivity, not as a new
        // activity, so the test waits on the fragment tag.
        Device.waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("TAKE_PICTURE_FRAG") != null);
    }

    @Test
    public void incompleteProfileIsSetUpPageByPage() {
        // Pictures but no profile fields leads to the page-by-page setup. The record is kept to
        // check what the app saved.
        State.User user = user("cy@mail.example", true, false);
        signIn("cy@mail.example", "secret123");
        CreateAccountEditInfoActivity setUp = Device.follow();

        setUp.findViewById(R.id.bt_energy_level_more_info).performClick();
        // This start is taken off the queue here, so the nextScreen call further down sees the
        // ProfileActivity start and not this one.
        assertEquals(EnergyLevelMoreInfoActivity.class.getName(), nextScreen().getComponent().getClassName());
        setUp.findViewById(R.id.bt_med_energy).performClick();
        setUp.findViewById(R.id.bt_consumer_preference_vapor).performClick();
        setUp.findViewById(R.id.bt_music).performClick();
        setUp.findViewById(R.id.bt_food).performClick();
        setUp.findViewById(R.id.bt_interests_next).performClick();
        // Completing with the story still empty must show the write_something toast and not leave
        // the screen.
        setUp.findViewById(R.id.bt_complete_profile).performClick();
        assertEquals(setUp.getString(R.string.write_something), ShadowToast.getTextOfLatestToast());
        ((EditText) setUp.findViewById(R.id.et_my_story)).setText("Hiking and tea");
        // The story is filled in before this second click, so this time the profile completes.
        setUp.findViewById(R.id.bt_complete_profile).performClick();

        assertEquals(ProfileActivity.class.getName(), nextScreen().getComponent().getClassName());
        // The saved energy level is the app's R.string.medium text, the label of the button
        // clicked above.
        assertEquals(setUp.getString(R.string.medium), user.energyLevel);
        // Only a non-empty ingestion method is required, not a specific label. The first argument
        // reports the actual value on failure.
        assertTrue(user.ingestionMethod, !user.ingestionMethod.isEmpty());
        // The interests string is checked with contains, so the order the two choices are saved in
        // does not matter.
        assertTrue(user.interests, user.interests.contains("Music") && user.interests.contains("Food"));
        assertEquals("Hiking and tea", user.myStory);
    }

    @Test
    public void facebookSignInCreatesTheAccountAndGoesToThePhotoStep() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.bt_facebook_login).performClick();
        // The same request intent is used to build FBLoginActivity and to deliver the result back
        // below, so LoginActivity matches the result to its request.
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        FBLoginActivity facebook = Robolectric.buildActivity(FBLoginActivity.class, request).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        // The last three children are the email, first name and last name fields. They are counted
        // from the end so that any views before them do not shift the indexes.
        int fields = form.getChildCount();
        ((EditText) form.getChildAt(fields - 3)).setText("gus@mail.example");
        ((EditText) form.getChildAt(fields - 2)).setText("Gus");
        ((EditText) form.getChildAt(fields - 1)).setText("Hale");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button must finish FBLoginActivity after setting its result.
        assertTrue(facebook.isFinishing());

        // Passes the result code and intent that FBLoginActivity set back to LoginActivity, as the
        // system would on return.
        shadowOf(login).receiveResult(request, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        Device.waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("TAKE_PICTURE_FRAG") != null);
        State.User user = server.state().userByEmail("gus@mail.example");
        // The token the server stored for the new account must be the one the app keeps for the
        // current user.
        assertEquals(UserHelper.getCurrentUser().getFb_token(), user.fbToken);
        assertTrue(user.fbToken.startsWith("EAA"));
    }

    @Test
    public void signOutFromTheDrawerForgetsTheUserAndEndsTheSession() throws Exception {
        user("hal@mail.example", true, true);
        signIn("hal@mail.example", "secret123");
        ProfileActivity main = Device.follow();
        // The session string is kept before signing out so the raw request below can replay it.
        // The drawer item is then fired with performIdentifierAction, as a tap on it would.
        String session = UserHelper.getCurrentUser().getSession();
        ((NavigationView) main.findViewById(R.id.main_drawer)).getMenu()
                .performIdentifierAction(R.id.navigation_item_singout, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.sign_out_text), shadowOf(confirm).getMessage().toString());
        // Sign-out happens only after the confirmation dialog's positive button.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertNull(UserHelper.getCurrentUser().getSession());
        assertTrue(main.isFinishing());
        // A direct GET of /v3/me with the old session as the Cookie header must get 401. This
        // shows the server ended the session too, not only the app.
        HttpURLConnection me = (HttpURLConnection) new URL(server.apiUrl() + "/v3/me").openConnection();
        me.setRequestProperty("Cookie", session);
        assertEquals(401, me.getResponseCode());
    }

    @Test
    public void wrongPasswordOrEmptyFieldIsRefused() {
        user("dee@mail.example", true, true);
        LoginActivity login = signIn("dee@mail.example", "wrong-password");
        // A refused password shows this toast after the server answers, hence the wait.
        Device.waitFor(() -> "Invalid e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        signIn("dee@mail.example", " ");
        // A blank password is refused with no wait. So the empty-field check runs on the click
        // itself, and whitespace counts as empty.
        assertEquals("Need Email and Password", ShadowToast.getTextOfLatestToast());
        // Neither failed attempt may leave a session behind.
        assertEquals(null, UserHelper.getCurrentUser().getSession());
    }

    @Test
    public void storedSessionSignsInWithoutTheIntro() {
        user("eve@mail.example", true, true);
        signIn("eve@mail.example", "secret123");
        // Takes the ProfileActivity start off the queue, so the next nextScreen call sees only the
        // start caused by the splash.
        nextScreen();

        Robolectric.buildActivity(SplashActivity.class).setup();
        // Two seconds of main-looper time let the splash timer run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LoginActivity login = Device.follow();
        assertTrue(login.getIntent().getBooleanExtra("AUTO_LOGIN", false));
        // With a stored session the intro fragment is never added.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("HighThereIntroFragment"));
        assertEquals(ProfileActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordRecordsAReset() {
        user("fay@mail.example", true, true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        forgotPassword(login, "fay@mail.example");
        // A known email makes the server record a reset for that address.
        Device.waitFor(() -> server.state().passwordReset("fay@mail.example") != null);

        forgotPassword(login, "nobody@mail.example");
        String invalid = login.getString(R.string.invalid_email);
        // An unknown email shows the invalid_email toast.
        Device.waitFor(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));

        // The user leaves the screen before the answer comes (the server waits for that).
        user("gil@mail.example", true, true);
        // The controller is kept, not just the activity, so the activity can be paused, stopped
        // and destroyed by hand.
        ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
        // The click, the idle that sends the request and the destroy all happen while this block
        // holds the state's lock. So the activity is gone before the server, waiting on the same
        // state, can answer.
        synchronized (server.state()) {
            forgotPassword(left.get(), "gil@mail.example");
            shadowOf(Looper.getMainLooper()).idle();
            left.pause().stop().destroy();
        }
        // The reset is still recorded after the activity was destroyed.
        Device.waitFor(() -> server.state().passwordReset("gil@mail.example") != null);
        // Gives the late answer time to reach the destroyed activity while the test is still
        // running.
        Device.runFor(Duration.ofMillis(500));
    }

    private void forgotPassword(LoginActivity login, String email) {
        login.findViewById(R.id.bt_forgot_password).performClick();
        // The dialog's whole view is the email EditText, so it is cast directly. The positive
        // button submits it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
