// Stand-in for Play services' SettingsClient: checks Android's LocationManager providers.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /**
     * The returned task is already finished here, while Play services completes it later on its
     * own threads.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationSettingsResult result = check(context, request);
        Status status = result.getStatus();
        if (status.isSuccess()) return new Task<>(new LocationSettingsResponse(result.getLocationSettingsStates()), null);
        return new Task<>(null, status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED
                ? new ResolvableApiException(status) : new ApiException(status));
    }

    /**
     * High accuracy needs the GPS provider, anything else any provider. A provider that exists but is off can be
     * switched on in the location settings (the resolution); with none there is nothing to switch on.
     */
    static LocationSettingsResult check(Context context, LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> all = lm.getAllProviders();
        boolean gpsThere = all.contains(LocationManager.GPS_PROVIDER), netThere = all.contains(LocationManager.NETWORK_PROVIDER);
        boolean gps = gpsThere && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean net = netThere && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean needGps = false;
        for (LocationRequest r : request.requests) needGps |= r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
        Status status;
        if (needGps ? gps : gps || net) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS, null);
        } else if (needGps ? gpsThere : gpsThere || netThere) {
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, null);
        }
        return new LocationSettingsResult(status, new LocationSettingsStates());
    }
}
