/*
 * Stand-in for Firebase's FirebaseMessagingService: Firebase is not served by any registry here.
 * Written from the app's calls: the app overrides onMessageReceived(RemoteMessage) and calls super.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /**
     * Called with each pushed message; a host hands messages in by calling it.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
