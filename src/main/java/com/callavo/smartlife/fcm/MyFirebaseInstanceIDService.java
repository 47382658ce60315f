/*
 * Receives Firebase Instance ID's token-refresh callback and reads the new registration token. The
 * token only goes to Logger.info; nothing here stores it or sends it anywhere else.
 */
package com.callavo.smartlife.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.callavo.smartlife.util.Logger;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    String tag = MyFirebaseInstanceIDService.class.getSimpleName();
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.info(tag, "Refreshed token:" + refreshedToken);
    }
}
