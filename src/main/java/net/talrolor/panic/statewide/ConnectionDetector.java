/*
 * Builds a new Connectivity on every call, so each answer reflects the network at that moment and
 * no result is kept between calls.
 */
package net.talrolor.panic.statewide;

import android.content.Context;

/**
 * The report screen's name for the same question Connectivity answers.
 */
public class ConnectionDetector {

    private final Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    public boolean isConnectingToInternet() {
        return new Connectivity(context).isAvailable();
    }
}
