/*
 * Fetches a path relative to MAPS_API_URL on the background thread through PlaceAPI.get and takes
 * the formatted_address of the first result. onPostExecute then writes that address into the view
 * on the UI thread. When the request, the parsing or the lookup fails, the result is null and the
 * view keeps its current text.
 */
package net.talrolor.panic.statewide.GooglePlaceAPI;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.AutoCompleteTextView;

import net.talrolor.panic.statewide.utility.Constants;

import org.json.JSONObject;

/**
 * Reverse geocoding: execute(path) with a geocode path under Constants.MAPS_API_URL puts the
 * first address found into the text view.
 */
public class GetAddressAsyncTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "GetAddressAsyncTask";
    private final AutoCompleteTextView addressView;

    public GetAddressAsyncTask(Context context, AutoCompleteTextView addressView) {
        this.addressView = addressView;
    }

    @Override
    protected String doInBackground(String... paths) {
        try {
            JSONObject reply = new JSONObject(PlaceAPI.get(Constants.MAPS_API_URL + paths[0]));
            // An empty results array throws here, so "no address found" ends in the same null as a
            // network error.
            return reply.getJSONArray("results").getJSONObject(0).getString("formatted_address");
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: " + paths[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String address) {
        if (address != null) {
            // No filtering, so the suggestion list does not open for an address just filled in.
            addressView.setText(address, false);
        }
    }
}
