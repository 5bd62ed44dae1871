// Stand-in for Google Analytics' GoogleAnalytics: hands out trackers that keep their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** The tracker settings file names the analytics property; with no server here a tracker only keeps its hits. */
    public Tracker newTracker(int configResId) {
        // This stub ignores configResId, from which the real method reads the tracker settings.
        return new Tracker();
    }
}
