/*
 * Checks the notices the app posts: alarm, all-clear and disconnect notices from gateway pushes,
 * the offline notice from NhrService's silence check, and Firebase messages. notices collects the
 * text of each notification recorded by Robolectric's notification manager, and the tests compare
 * it as an ordered list. firebaseService builds whatever service the manifest declares for a
 * Firebase action, so the tests reach the same class Firebase would.
 */
package com.callavo.smartlife;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.callavo.smartlife.fcm.MyFirebaseInstanceIDService;
import com.callavo.smartlife.fcm.MyFirebaseMessagingService;
import com.callavo.smartlife.model.SecurityModel;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends GatewayTest {
    private List<String> notices() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Each notification is expected to carry EXTRA_TEXT; one without it would make
            // toString throw a NullPointerException.
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    /** The app's service that Firebase's intent reaches, as the PackageManager resolves it from the manifest. */
    @SuppressWarnings("unchecked")
    private <T extends Service> T firebaseService(String action) throws Exception {
        // The intent is limited to the app's own package, so only the app's manifest entry for the
        // action is resolved.
        ResolveInfo found = app.getPackageManager().resolveService(new Intent(action).setPackage(app.getPackageName()), 0);
        // create() runs the service's onCreate before it is returned.
        return Robolectric.buildService((Class<T>) Class.forName(found.serviceInfo.name)).create().get();
    }

    @Test
    public void smokeAlarmNotifiesWhileArmed() throws Exception {
        gatewayWith("90");
        // The smoke sensor starts at 0, so the later 3 and back to 0 are two real changes.
        gateway.device(mac(1)).values.put("0500", "0");
        gateway.device(mac(1)).name = "Kitchen smoke";
        home();
        // The mode is set through SecurityModel directly with an empty callback; the await reads
        // the result back from settings.
        SecurityModel.getInstance(app).setSecurityMode(user, "A", mode -> { });
        await("armed", () -> "A".equals(settings.getString("alert_status")));
        gateway.change(mac(1), "0500", "3");
        await("the alarm", () -> stored(mac(1)).isAlert());
        gateway.change(mac(1), "0500", "0");
        await("the all-clear", () -> !stored(mac(1)).isAlert());
        // Exactly two notices, in order: the alarm under the device's own name, then the
        // all-clear.
        assertEquals(Arrays.asList("Kitchen smoke triggered an alarm", "Kitchen smoke " + app.getString(R.string.alert_clear)), notices());
    }

    @Test
    public void pushedAlarmNotifiesAndMarksTheDevice() throws Exception {
        gatewayWith("80", "A2");
        gateway.device(mac(2)).name = "Lamp";
        home();
        // The system is disarmed here, yet the pushed alarm below still produces a notice.
        SecurityModel.getInstance(app).setSecurityMode(user, "H", mode -> { });
        await("disarmed", () -> "H".equals(settings.getString("alert_status")));
        gateway.change(mac(1), "0500", "3");
        gateway.lose(mac(2));
        await("two notices", () -> notices().size() == 2);
        assertEquals(Arrays.asList(app.getString(R.string.device_type_80) + " triggered an alarm", "Lamp is disconnected"), notices());
        assertTrue(stored(mac(1)).isAlert());
        // A disconnect gives a notice but does not mark the device as alerting.
        assertEquals(false, stored(mac(2)).isAlert());
        // A push for mac(3), which is not stored, so the notice falls back to the MAC in place of
        // a name.
        gateway.reply(new JSONObject().put("C", "PN").put("M", mac(3)).put("T", 0));
        await("a notice for a device not stored", () -> notices().contains(mac(3) + " triggered an alarm"));
    }

    @Test
    public void offlineNoticeWhenTheGatewayStaysSilent() throws Exception {
        gatewayWith("80");
        logInToGateway();
        // With the gateway closed, nothing answers the service's checks.
        gateway.close();
        NhrService service = Robolectric.buildService(NhrService.class).create().get();
        try {
            // A minute without a word from the gateway, and the five AR retries already unanswered.
            NhrService.lastCallbackTime = System.currentTimeMillis() - 61000;
            NhrService.reconnectAttempts = 5;
            // The service's first check runs 30 s after it starts.
            await("the offline notice and the gateway marked offline", 60,
                    () -> notices().contains("Home is disconnected") && stored(gatewayMac).getLink_status() == 0);
        } finally {
            // The static fields are reset so a later test in the same run does not start with
            // exhausted retries or a recovery in progress.
            service.onDestroy();
            NhrService.reconnectAttempts = 0;
            NhrService.recoveryInProgress = false;
        }
    }

    @Test
    public void firebaseMessageShownOncePerTenSecondsWhileLoggedIn() throws Exception {
        MyFirebaseMessagingService fcm = firebaseService("com.google.firebase.MESSAGING_EVENT");
        // A message before any log-in produces no notice.
        fcm.onMessageReceived(new RemoteMessage("server", Collections.singletonMap("message", "Before log-in")));
        gatewayWith("80");
        logInToGateway();
        fcm.onMessageReceived(new RemoteMessage("server", Collections.singletonMap("message", "Firmware 2.0.1 is ready")));
        // The second message arrives within ten seconds of the first, so only the first is shown.
        fcm.onMessageReceived(new RemoteMessage("server", Collections.singletonMap("message", "Too soon")));
        assertEquals(Collections.singletonList("Firmware 2.0.1 is ready"), notices());
    }

    @Test
    public void tokenRefreshReadsTheTokenTheAppListensOn() throws Exception {
        // The explicit type argument is needed because the result is used directly, and without it
        // T would be inferred as Service, which has no onTokenRefresh.
        this.<MyFirebaseInstanceIDService>firebaseService("com.google.firebase.INSTANCE_ID_EVENT").onTokenRefresh();
        // The stored token must equal the one FirebaseInstanceId currently reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), settings.getFcmToken());
    }
}
