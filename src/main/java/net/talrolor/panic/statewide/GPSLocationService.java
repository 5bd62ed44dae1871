/*
 * Tracks the freshest location fix from the GPS and network providers. getLocation registers this
 * object for updates on each enabled provider and seeds the field from each provider's last known
 * fix. Later onLocationChanged callbacks, delivered on the main looper, keep feeding the same
 * field through keepNewest, which only replaces it with a fix at least as recent. The updates run
 * until stopLocationUpdates removes this listener, so callers must call it when they are done.
 */
package net.talrolor.panic.statewide;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

/**
 * Asks the enabled GPS and network providers for updates and keeps the newest fix seen, starting
 * from their last known positions.
 */
public class GPSLocationService implements LocationListener {

    private static final String TAG = "GPSLocationService";
    /**
     * An update is delivered at most every 10 seconds and only after a move of at least 10 metres.
     */
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private Location location;

    public GPSLocationService(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns the newest fix, or null when no provider is enabled, permission is missing or no
     * position is known yet.
     */
    public Location getLocation() {
        try {
            for (String provider : PROVIDERS) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                    keepNewest(locationManager.getLastKnownLocation(provider));
                }
            }
        } catch (SecurityException e) {
            // Any providers already handled before the exception keep what they contributed, so
            // the method still returns the best fix gathered so far, possibly null.
            Log.e(TAG, "getLocation: no location permission", e);
        }
        return location;
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        keepNewest(newLocation);
    }

    private synchronized void keepNewest(Location candidate) {
        // Compares fix times. If the stored fix is at time 1000, a candidate at 900 is dropped,
        // while a candidate at 1000 or 1200 replaces it. A null candidate, such as a provider with
        // no last known fix, never clears the field.
        if (candidate != null && (location == null || candidate.getTime() >= location.getTime())) {
            location = candidate;
        }
    }
}
