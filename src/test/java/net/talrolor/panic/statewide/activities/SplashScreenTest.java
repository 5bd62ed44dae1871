/*
 * Checks which screen the splash activity opens: each check builds it from the package's launch
 * intent and reads the first activity it started. The one test changes shared preferences between
 * checks, so their order matters: check_load alone leads to PressButton, and isResponderLoggedIn,
 * set while check_load stays true, leads to ResponderHome.
 */
package net.talrolor.panic.statewide.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import net.talrolor.panic.statewide.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private String nextScreen(Application app) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Runs main-looper tasks posted up to three seconds ahead, so a delayed hand-off has
        // already happened before finishing and the started intent are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(true, splash.isFinishing());
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call reads only
        // what the splash it built just started.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void routesANewInstallToRegistrationARegisteredUserToPressButtonAndAResponderToResponderHome() {
        Application app = Device.prepare("splash-1");
        assertEquals(Registration.class.getName(), nextScreen(app));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("check_load", true).commit();
        assertEquals(PressButton.class.getName(), nextScreen(app));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isResponderLoggedIn", true).commit();
        assertEquals(ResponderHome.class.getName(), nextScreen(app));
    }
}
