// Stand-in for Google Analytics' Tracker: takes the hits and sends them nowhere (there is no analytics server here).
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    /**
     * Drops the hit, while the real tracker sends it to Analytics.
     */
    public void send(Map<String, String> hit) {
    }
}
