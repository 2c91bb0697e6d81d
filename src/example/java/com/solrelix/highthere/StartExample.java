package com.solrelix.highthere;

import android.app.Activity;
import android.os.Looper;

import com.solrelix.highthere.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part only. It starts the replacement server, points the app at it, gives
 * the device Play services, permissions and a location, then builds the launcher screen and
 * follows the screens the app opens, printing each one and saving its screenshot in target/start/.
 *     mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PlayServices.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        System.out.println("Replacement server: " + Device.server().apiUrl());
        Device.grantPermissions();
        Device.giveLocation(40.7128, -74.0060);

        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(screen, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen = Device.follow();
        show(screen, 2);
    }

    private static void show(Activity screen, int n) throws Exception {
        File png = new File("target/start/" + n + "-" + screen.getClass().getSimpleName() + ".png");
        Device.screenshot(screen, png);
        System.out.println("=== " + screen.getClass().getSimpleName() + " (" + png + ")\n"
                + Device.screenText(screen));
    }
}
