// Stand-in for Facebook's AppEventsLogger (an ad/analytics service): records the events only.
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> EVENTS = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
        record(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        record(eventName);
    }

    /** The event names recorded so far, oldest first. */
    public static List<String> getLoggedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    private static void record(String eventName) {
        synchronized (EVENTS) {
            EVENTS.add(eventName);
        }
    }
}
