// Stand-in for Play services' LocationSettingsStates, which the app only receives.
package com.google.android.gms.location;

/**
 * Has no fields, while Play services' version reports which location sources are present and
 * usable.
 */
public final class LocationSettingsStates {
    LocationSettingsStates() {
    }
}
