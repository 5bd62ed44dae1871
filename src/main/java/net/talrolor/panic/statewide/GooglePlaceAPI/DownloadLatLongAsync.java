/*
 * Geocodes one address passed to execute. doInBackground URL-encodes the address, adds the key
 * from resources, fetches the reply through PlaceAPI.get and keeps only the first result object.
 * onPostExecute runs on the UI thread: it reads geometry.location, replaces everything on the map
 * with one marker titled with the formatted address, moves the camera there and then reports the
 * coordinates. Any failure is logged and leads to no map change and no callback.
 */
package net.talrolor.panic.statewide.GooglePlaceAPI;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URLEncoder;

import net.talrolor.panic.statewide.R;
import net.talrolor.panic.statewide.utility.Constants;

import org.json.JSONObject;

/**
 * Geocodes a typed or chosen address, pins it on the map and hands the coordinates to the
 * activity when it implements OnGeocodeComplete.
 */
public class DownloadLatLongAsync extends AsyncTask<String, Void, JSONObject> {

    public interface OnGeocodeComplete {
        void onGeocodeComplete(Double latitude, Double longitude);
    }

    private static final String TAG = "DownloadLatLongAsync";
    private final Activity activity;
    private final GoogleMap map;

    public DownloadLatLongAsync(Activity activity, GoogleMap map) {
        this.activity = activity;
        this.map = map;
    }

    @Override
    protected JSONObject doInBackground(String... address) {
        try {
            JSONObject reply = new JSONObject(PlaceAPI.get(Constants.MAPS_API_URL + "geocode/json?address="
                    + URLEncoder.encode(address[0], "UTF-8") + "&key=" + activity.getString(R.string.mapApiKey)));
            // An empty results array makes getJSONObject(0) throw, so the catch returns null, and
            // onPostExecute cannot tell "no match" apart from a network error.
            return reply.getJSONArray("results").getJSONObject(0);
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: " + address[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result == null) {
            return;
        }
        try {
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            LatLng latLng = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
            // The map is null until the activity's onMapReady has run.
            if (map != null) {
                // Clearing first removes markers from earlier lookups, so only the latest address
                // stays pinned.
                map.clear();
                map.addMarker(new MarkerOptions().position(latLng).title(result.optString("formatted_address")));
                // Animates the camera to zoom level 16, centred on the geocoded point.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            }
            // This check is separate from the map check, so the activity still gets the
            // coordinates while its map is null.
            if (activity instanceof OnGeocodeComplete) {
                ((OnGeocodeComplete) activity).onGeocodeComplete(latLng.latitude, latLng.longitude);
            }
        } catch (Exception e) {
            Log.e(TAG, "onPostExecute", e);
        }
    }
}
