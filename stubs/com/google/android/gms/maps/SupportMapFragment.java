// Stand-in for Google Maps' SupportMapFragment: a plain view; a tap on it is a map tap around the camera target.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4D8);
        // Only a finished touch is read here, as a map tap; drags and pinches neither scroll nor
        // zoom as they do in Google Maps.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && map != null) {
                    CameraPosition camera = map.getCameraPosition();
                    double degreesPerDp = 360 / (256 * Math.pow(2, camera.zoom));
                    float density = v.getResources().getDisplayMetrics().density;
                    double dx = (event.getX() - v.getWidth() / 2f) / density, dy = (event.getY() - v.getHeight() / 2f) / density;
                    map.clickMap(new LatLng(camera.target.latitude - dy * degreesPerDp, camera.target.longitude + dx * degreesPerDp));
                    v.performClick();
                }
                return true;
            }
        });
        return view;
    }

    /** Hands the map (one per fragment) to the callback on the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map == null) map = new GoogleMap(getContext() != null ? getContext().getApplicationContext() : null);
                callback.onMapReady(map);
            }
        });
    }
}
