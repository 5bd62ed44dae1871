// Stand-in for Play services' LocationCallback.
package com.google.android.gms.location;

public abstract class LocationCallback {
    /** Subclasses take the fixes here; the base has nothing to do with them. */
    public void onLocationResult(LocationResult result) {
    }
}
