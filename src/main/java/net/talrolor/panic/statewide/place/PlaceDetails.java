/*
 * Gson-mapped details reply: the service's status string and the one Place it describes.
 */
package net.talrolor.panic.statewide.place;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * The Places details reply.
 */
public class PlaceDetails implements Serializable {

    @Key
    public String status;

    @Key
    public Place result;
}
