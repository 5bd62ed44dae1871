/*
 * Holds a parsed Places response, a status string and a list of Place results, filled through
 * google-api-client's @Key field mapping.
 */
package net.talrolor.panic.statewide.place;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class PlacesList extends Throwable implements Serializable {
    /**
     * Status code from the Places API.
     */
    @Key
    public String status;
    /**
     * A list of matching places.
     */
    @Key
    public List<Place> results;
}
