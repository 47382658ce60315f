/*
 * Stand-in for Firebase's FirebaseInstanceIdService: Firebase is not served by any registry here.
 * Written from the app's calls: the app overrides onTokenRefresh().
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    /**
     * Called when the token changes. The stand-in's token never changes, so only a host calls it.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
