package com.callavo.smartlife;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.callavo.smartlife.mqtt.MqttHelper;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.MqttStandIn;

import static org.junit.Assert.assertEquals;

/** Steps the account tests share: unique names, a logged-in session, the dialogs' fields. */
abstract class AccountSteps extends AppTest {
    private static int count;
    private MqttStandIn listener;

    /** A name no other test of this JVM uses (the stand-in keeps its accounts). */
    static String unique(String prefix) {
        return prefix + (++count) + (System.currentTimeMillis() % 10000);
    }

    /** A gateway MAC (16 hex digits) no other test of this JVM uses. */
    static String newMac() {
        return String.format("00124B%010X", System.nanoTime() & 0xFFFFFFFFFFL);
    }

    @After
    public void stopSession() {
        if (listener != null) {
            listener.close();
        }
    }

    /** Seeds an account with one gateway named "Hall" and logs in through LoginActivity; gives its MAC. */
    protected String logInWithGateway(String user, String password) throws Exception {
        String mac = newMac();
        server.addAccount(user, password, user + "@example.com");
        server.addGateway(user, mac, mac.replace("00124B", "00124C"), "AA:BB:CC:DD:EE:02", "Hall");
        assertEquals(HomePageActivity.class.getName(), awaitNext(logIn(user, password)));
        return mac;
    }

    /** The requests the app sends to the cloud server, as a second listener on the broker sees them. */
    protected List<JSONObject> listenToServerTopic() throws Exception {
        final List<JSONObject> requests = new CopyOnWriteArrayList<>();
        listener = new MqttStandIn(BROKER, "MPlace/G08_SRV/+") {
            @Override
            protected void handle(String topic, JSONObject request) {
                requests.add(request);
            }
        };
        return requests;
    }

    /** Waits until the request MqttHelper sent last has had its answer. */
    protected void awaitAnswer() throws Exception {
        await("the server's answer", () -> get(MqttHelper.class, NhrApp.getDataStore(), "publishCallback") == null);
    }

    /** Waits for a dialog of that type to show and gives it. */
    protected <T extends Dialog> T awaitDialog(Class<T> type) throws Exception {
        await(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }
}
