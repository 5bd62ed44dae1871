// Stand-in for Firebase's FirebaseMessagingService: the host delivers a push by calling onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    /** Subclasses handle the push here; the base has nothing to do with it. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Nothing binds here: pushes come through onMessageReceived. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
