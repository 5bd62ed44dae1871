// Stand-in for Facebook's AppEventsLogger (an ad/analytics service): takes the events and sends them nowhere.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Discards the event, while Facebook's logger queues it for upload.
     */
    public void logEvent(String eventName) {
    }
}
