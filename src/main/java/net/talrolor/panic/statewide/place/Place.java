/*
 * Gson-mapped place record in which only @Key fields are filled from the reply. It is
 * Serializable, so it can be put in an Intent or Bundle.
 */
package net.talrolor.panic.statewide.place;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * A place of the Places web service: search results carry name, reference and vicinity, details
 * add the address and phone number.
 */
public class Place implements Serializable {

    @Key
    public String name;

    @Key
    public String reference;

    @Key
    public String vicinity;

    @Key
    public String formatted_address;

    @Key
    public String formatted_phone_number;

    @Override
    public String toString() {
        // Prefers the details address and falls back to the search vicinity, e.g. "Cafe - 12 Main
        // St". Unset fields print as null.
        return name + " - " + (formatted_address != null ? formatted_address : vicinity);
    }
}
