/*
 * Wraps two GET calls to the Places web service. Each builds a URL under Constants.MAPS_API_URL
 * with query parameters and the key from the mapApiKey string resource, runs it through one shared
 * request factory, and parses the JSON reply into PlacesList or PlaceDetails. execute blocks and
 * any network or parse error reaches the caller, so these calls belong off the main thread.
 */
package net.talrolor.panic.statewide.place;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;

import net.talrolor.panic.statewide.R;
import net.talrolor.panic.statewide.utility.Constants;

/**
 * Nearby search and place details of the Places web service under Constants.MAPS_API_URL.
 */
public class GooglePlaces {

    private static final HttpRequestFactory REQUEST_FACTORY = new NetHttpTransport().createRequestFactory(new HttpRequestInitializer() {
        @Override
        public void initialize(HttpRequest request) {
            request.setParser(new JsonObjectParser(GsonFactory.getDefaultInstance()));
        }
    });

    private final String apiKey;

    public GooglePlaces(Context context) {
        apiKey = context.getString(R.string.mapApiKey);
    }

    /**
     * Places of the given types within radius metres of the position.
     */
    public PlacesList search(double latitude, double longitude, double radius, String types) throws Exception {
        GenericUrl url = new GenericUrl(Constants.MAPS_API_URL + "place/nearbysearch/json");
        // E.g. 39.78 and -89.65 become location=39.78,-89.65.
        url.put("location", latitude + "," + longitude);
        url.put("radius", radius);
        url.put("types", types);
        url.put("key", apiKey);
        return REQUEST_FACTORY.buildGetRequest(url).execute().parseAs(PlacesList.class);
    }

    public PlaceDetails getPlaceDetails(String reference) throws Exception {
        GenericUrl url = new GenericUrl(Constants.MAPS_API_URL + "place/details/json");
        url.put("reference", reference);
        url.put("key", apiKey);
        return REQUEST_FACTORY.buildGetRequest(url).execute().parseAs(PlaceDetails.class);
    }
}
