// Stand-in for Google Maps' UiSettings: keeps the control and gesture switches of the stand-in map.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Except the my-location button, these switches are stored but change nothing on this stub's
     * view.
     */
    boolean zoomControls = true, compass = true, myLocationButton = true;
    boolean rotateGestures = true, scrollGestures = true, zoomGestures = true;

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }

    public void setAllGesturesEnabled(boolean enabled) {
        rotateGestures = scrollGestures = zoomGestures = enabled;
    }
}
