/*
 * Checks that LocationUtility.startLocationUpdates returns a location at 0,0 until the location
 * manager delivers a GPS position, and that a later call then returns that position. Robolectric
 * grants the permission, enables the provider and feeds in the location through the shadow
 * LocationManager.
 */
package net.talrolor.panic.statewide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilityTest {

    @Test
    public void givesThePlaceholderUntilAFixArrivesThenTheFix() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The permission and the enabled GPS provider are set before the utility is built, so the
        // simulated location below can be delivered through the GPS provider.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = activity.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationUtility utility = new LocationUtility(activity);

        // Before any position arrives, the first call returns a location at exactly 0,0, hence the
        // zero tolerance.
        Location before = utility.startLocationUpdates();
        assertEquals(0.0, before.getLatitude(), 0);
        assertEquals(0.0, before.getLongitude(), 0);

        // Idling the main looper runs any work the first call posted before the location is
        // simulated; the second idle then lets the simulated location be delivered.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7817);
        fix.setLongitude(-89.6501);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // The result is read through a second call rather than a callback, so the method must
        // return the latest position it has received.
        Location after = utility.startLocationUpdates();
        assertEquals(39.7817, after.getLatitude(), 1e-9);
        assertEquals(-89.6501, after.getLongitude(), 1e-9);
    }
}
