/*
 * Has two parts. autocomplete builds a place-autocomplete URL from the input and the key in
 * resources, fetches it and collects each prediction's description. get is the package-wide helper
 * that reads a whole response body as UTF-8 text; autocomplete and both geocoding tasks use it.
 * Both block on the network, so callers run them off the main thread: in the filter's worker and
 * in the tasks' doInBackground.
 */
package net.talrolor.panic.statewide.GooglePlaceAPI;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.talrolor.panic.statewide.R;
import net.talrolor.panic.statewide.utility.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Place autocomplete of the Places web service, and the GET used by the geocoding tasks.
 */
public class PlaceAPI {

    private static final String TAG = "PlaceAPI";

    /**
     * The descriptions of the places predicted for input; empty when there are none or the
     * request failed.
     */
    public ArrayList<String> autocomplete(Context context, String input) {
        // The list is created before the try so it is always returned. If parsing fails partway
        // through, the descriptions already added stay in the list.
        ArrayList<String> resultList = new ArrayList<>();
        try {
            JSONObject reply = new JSONObject(get(Constants.MAPS_API_URL + "place/autocomplete/json?input="
                    + URLEncoder.encode(input, "UTF-8") + "&key=" + context.getString(R.string.mapApiKey)));
            // A reply without a predictions array, such as an error status reply, throws
            // JSONException, and the method then returns an empty list.
            JSONArray predictions = reply.getJSONArray("predictions");
            for (int i = 0; i < predictions.length(); i++) {
                resultList.add(predictions.getJSONObject(i).getString("description"));
            }
        } catch (IOException e) {
            Log.e(TAG, "autocomplete: " + input, e);
        } catch (JSONException e) {
            Log.e(TAG, "autocomplete: " + input, e);
        }
        return resultList;
    }

    static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // For an HTTP error status, getInputStream throws IOException, so callers see an
            // exception and never an error body.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Copies the body in chunks of up to 4096 bytes until read returns -1 at the end of
            // the stream.
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs even when reading throws, so the connection is released on every path.
            connection.disconnect();
        }
    }
}
