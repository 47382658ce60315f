/*
 * Shows the "message" value of an incoming Firebase data message as a notification, only while a
 * login state is saved and at most once per 10-second window. A static flag closes the window when
 * a notification is shown. A short background thread sleeps for delayMillis and then reopens the
 * window.
 */
package com.callavo.smartlife.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.callavo.smartlife.notice.AppSettings;
import com.callavo.smartlife.notice.NotificationHelper;
import com.callavo.smartlife.util.Logger;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private String tag = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * Static, so the window is shared by every instance of the service.
     */
    private static boolean notificationDelayed = false;

    private final long delayMillis = 10000L;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Logger.info(tag, "From:" + remoteMessage.getFrom());
        if ( remoteMessage.getData().size() > 0 ) {
            Map data =  remoteMessage.getData();
            Logger.info(tag, "Message data payload:" + data);
            String value = (String)data.get("message");
            // Messages that arrive while the flag is set are dropped, not queued. For example, two
            // messages 3 s apart give one notification.
            if(new AppSettings(this).hasLoginState() && !notificationDelayed) {
                NotificationHelper.getInstance(this).notifyMessage(value);

                notificationDelayed = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.info(tag, "delay thread to nfgShow false");
                            Thread.sleep(delayMillis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            // Cleared in finally, so the window reopens even if the sleep is
                            // interrupted.
                            notificationDelayed = false;
                        }
                    }
                }).start();
            }
        }
    }
}
