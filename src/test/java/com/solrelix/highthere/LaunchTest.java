package com.solrelix.highthere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solrelix.highthere.activities.LoginActivity;
import com.solrelix.highthere.activities.SplashActivity;
import com.solrelix.highthere.fragments.HighThereIntroFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's first screens are built from the real manifest and resources.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashAndIntroInflate() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(splash.findViewById(android.R.id.content));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.getSupportFragmentManager().findFragmentByTag("HighThereIntroFragment")
                instanceof HighThereIntroFragment);
        TextView loginButton = login.findViewById(R.id.bt_login);
        assertEquals(login.getString(R.string.acct_log_in), loginButton.getText().toString());
    }
}
