// Stand-in for Wear's WearableListenerService: the host delivers a watch's data items by calling onDataChanged.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    /** Subclasses read the events here; the base has nothing to do with them. */
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    /** Nothing binds here: there is no Play services process to connect. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
