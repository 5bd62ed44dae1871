// Stand-in for Google Maps' BitmapDescriptor: names the marker image (a drawable id, or 0 for the default pin).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
