/*
 * Walks the gateway set-up screens from the home drawer through each internet mode. The gateway's
 * local socket answers on port 7788, keeps the settings it receives, and the tests read them back
 * as JSON. logInWithGateway must run first: it creates a numbered account and gateway, waits for
 * the home page, and can open the socket. start and next build each activity and record its
 * controller, and stopScreensAndGateway later tears those screens down and closes the socket and
 * the MQTT-side gateway. The tests cover joining the gateway Wi-Fi, DHCP, static IP, PPPoE,
 * wireless, pull-to-refresh, the Wi-Fi key change and the failure dialogs.
 */
package com.callavo.smartlife;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import standin.GatewayStandIn;
import standin.SetupSocketStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gateway's set-up over its local socket (port 7788), from the drawer's entry on. */
public class GatewaySetupTest extends AppTest {
    /**
     * Static and shared by every instance, so each logInWithGateway call in a run gets a new
     * number for its user, MACs and Wi-Fi name.
     */
    static int count;
    /**
     * The current test's gateway MAC, set by logInWithGateway.
     */
    String mac;
    /**
     * Stays null after logInWithGateway(false), so no socket answers the app.
     */
    SetupSocketStandIn socket;
    GatewayStandIn gateway;
    /**
     * Every activity built through start, in order. screens.get(0) is the first one.
     */
    final List<ActivityController<?>> screens = new ArrayList<>();

    /** Logs in an owner of one gateway (WAN MAC ..:5E:nn), which stores the gateway Device row. */
    void logInWithGateway(boolean socketListens) throws Exception {
        count++;
        String user = "setup" + count;
        // With count 3 the MAC is 00124B00055E0003, the second MAC is that plus "2", and the WAN
        // MAC ends in :03. The Wi-Fi name below is built from the same count.
        mac = String.format("00124B00055E%04X", count);
        server.addAccount(user, "pass1234", user + "@example.com");
        server.addGateway(user, mac, mac + "2", String.format("AA:BB:CC:DD:5E:%02X", count), "Home");
        assertEquals(HomePageActivity.class.getName(), awaitNext(logIn(user, "pass1234")));
        if (socketListens) {
            // Opened only after login, listening on port 7788 for this gateway's MAC.
            socket = new SetupSocketStandIn(mac, 7788);
        }
    }

    @After
    public void stopScreensAndGateway() throws Exception {
        // Teardown runs pause, stop and destroy so that lifecycle code such as the Wi-Fi list
        // timer runs. A failure is printed rather than thrown, so the remaining screens, the
        // socket and the gateway still close.
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (socket != null) {
            socket.close();
        }
        if (gateway != null) {
            gateway.close();
        }
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // Robolectric's setup() takes the activity through create, start and resume before it is
        // returned.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Builds the next activity the app started, which must be of the given class. */
    <T extends Activity> T next(Class<T> type) throws Exception {
        // A one-element array lets the lambda store the intent it polled.
        final Intent[] intent = new Intent[1];
        // Each poll consumes the recorded intent, so the check below applies to exactly the first
        // activity started after the last call.
        await(type.getSimpleName() + " to start",
                () -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        return start(type, intent[0]);
    }

    void awaitDialog(final String text) throws Exception {
        await("the dialog \"" + text + "\"", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Matches only a showing dialog whose notic_msg text equals the message exactly. Only
            // the latest dialog is checked, so a newer dialog hides older ones.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.notic_msg) != null
                    && text.equals(((TextView) dialog.findViewById(R.id.notic_msg)).getText().toString());
        });
    }

    /**
     * Drags the list down, as a finger pulls it to refresh. The layout reports the pull when its
     * spinner's animation ends, which Robolectric steps but does not tell the spinner view; the
     * closing loop tells it, as drawing would.
     */
    static void pull(ViewGroup layout) throws Exception {
        long now = SystemClock.uptimeMillis();
        // The finger goes down at y 10 and moves in sixteen 40 px steps to 640, where it lifts.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 640; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 640, 0));
        // Advances the main looper one second so the spinner's animation steps through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Only children whose class is named CircleImageView get the animation-end call.
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                animationEnd.invoke(layout.getChildAt(i));
            }
        }
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void drawerEntryJoinsThePhoneToTheGatewayWiFi() throws Exception {
        logInWithGateway(true);
        HomePageActivity home = start(HomePageActivity.class, new Intent(app, HomePageActivity.class));
        home.findViewById(R.id.setting_gateway_internet).performClick();
        next(ConnectGatewayActivity.class);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // With count 5 the network is SmartLife_5E05. WifiConfiguration keeps the SSID and key
        // wrapped in double quotes, hence the quotes in the match.
        String name = "SmartLife_5E" + String.format("%02X", count);
        await("the app to ask for the gateway's network with its key", () -> {
            for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
                if (network.SSID.equals("\"" + name + "\"")
                        && network.preSharedKey.equals("\"" + socket.wifiPassword() + "\"")) {
                    return true;
                }
            }
            return false;
        });
        // Until this point the phone is not on that network, so StartGWSettingActivity can only
        // follow the join.
        joinGatewayWiFi();
        next(StartGWSettingActivity.class);
    }

    /** The radio joins the gateway's network, the one the app asks for. */
    void joinGatewayWiFi() {
        // Sets both the Wi-Fi connection info and the active network, so either one reads as
        // connected to the gateway's network.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("SmartLife_5E" + String.format("%02X", count));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(joined);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void connectingGoesOnAfterTheScreenIsPausedAndResumed() throws Exception {
        logInWithGateway(true);
        start(ConnectGatewayActivity.class, new Intent(app, ConnectGatewayActivity.class));
        // Pauses and resumes before the radio joins, which checks that the wait for the network
        // survives the lifecycle.
        screens.get(0).pause().resume();
        joinGatewayWiFi();
        next(StartGWSettingActivity.class);
    }

    @Test
    public void wiredDhcpReachesTheGatewayWhichComesBackOverMqtt() throws Exception {
        logInWithGateway(true);
        // The MQTT side of the gateway on BROKER, which answers the app's AR question once the
        // gateway has restarted.
        gateway = new GatewayStandIn(BROKER, mac);
        start(StartGWSettingActivity.class, new Intent(app, StartGWSettingActivity.class))
                .findViewById(R.id.next).performClick();
        SettingInternetActivity chooser = next(SettingInternetActivity.class);
        chooser.findViewById(R.id.wired).performClick();
        next(SettingInternetModemActivity.class).findViewById(R.id.dhcp).performClick();
        SettingGatewayInternetActivity setting = next(SettingGatewayInternetActivity.class);
        // Net_Mode is read from what the socket received, not from the app.
        await("the gateway to take DHCP", () -> "DHCP".equals(socket.settings().optString("Net_Mode")));
        // The app gives the gateway 65 s to restart before it asks it for AR over MQTT.
        await("the gateway's AR answer", 90, setting::isFinishing);
        // The chooser closes too, so the whole set-up chain ends after the answer.
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void staticIpSendsItsAddressesWithDnsTwoFallingBack() throws Exception {
        logInWithGateway(true);
        open(SettingInternetModemActivity.class).findViewById(R.id.static_ip).performClick();
        SettingInternetStaticIPActivity form = next(SettingInternetStaticIPActivity.class);
        type(form, R.id.ip_address, "192.168.1.50");
        type(form, R.id.subnet_mask, "255.255.255.0");
        type(form, R.id.gateway, "192.168.1.1");
        type(form, R.id.dns, "192.168.1.1");
        form.findViewById(R.id.confirm).performClick();
        next(SettingGatewayInternetActivity.class);
        await("the gateway to take the static address", () -> "STAT".equals(socket.settings().optString("Net_Mode")));
        JSONObject stored = socket.settings();
        assertEquals("192.168.1.50", stored.getString("WAN_IP"));
        assertEquals("255.255.255.0", stored.getString("MASK"));
        assertEquals("192.168.1.1", stored.getString("Gateway"));
        assertEquals("8.8.8.8", stored.getString("DNS2"));
    }

    @Test
    public void pppoeSendsItsAccount() throws Exception {
        logInWithGateway(true);
        open(SettingInternetModemActivity.class).findViewById(R.id.pppoe).performClick();
        SettingInternetPPPoEActivity form = next(SettingInternetPPPoEActivity.class);
        type(form, R.id.account, "isp-user");
        type(form, R.id.password, "isp-pass");
        form.findViewById(R.id.confirm).performClick();
        next(SettingGatewayInternetActivity.class);
        await("the gateway to take PPPoE", () -> "PPP".equals(socket.settings().optString("Net_Mode")));
        assertEquals("isp-user", socket.settings().getString("PPPOE_Name"));
        assertEquals("isp-pass", socket.settings().getString("PPPOE_Password"));
    }

    @Test
    public void wirelessJoinsANetworkTheGatewaySeesWithItsPassword() throws Exception {
        logInWithGateway(true);
        // The last argument is the network's channel, as the Channel check at the end shows.
        socket.addNetwork("Neighbour", 30, "WPA2PSK", 1);
        socket.addNetwork("HomeNet", 80, "WPA2PSK", 11);
        open(SettingInternetActivity.class).findViewById(R.id.wirless).performClick();
        next(SettingWirlessInternetActivity.class).findViewById(R.id.next).performClick();
        SearchWiFiActivity search = next(SearchWiFiActivity.class);
        ListView list = search.findViewById(R.id.list_view);
        await("the gateway's networks", () -> list.getAdapter().getCount() == 2);
        // Position 1 leads to HomeNet's form, as the next assertion confirms.
        shadowOf(list).performItemClick(1);
        GetWiFiPWDActivity form = next(GetWiFiPWDActivity.class);
        assertEquals("HomeNet", ((TextView) form.findViewById(R.id.ssid)).getText().toString());
        // A 7-character password leaves confirm disabled, while the 11-character one below is
        // accepted.
        type(form, R.id.ssid_password, "short12");
        assertFalse(form.findViewById(R.id.confirm).isEnabled());
        type(form, R.id.ssid_password, "home-secret");
        form.findViewById(R.id.confirm).performClick();
        next(SettingGatewayInternetActivity.class);
        await("the gateway to take the Wi-Fi", () -> "WIFI".equals(socket.settings().optString("Net_Mode")));
        assertEquals("HomeNet", socket.settings().getString("SSID"));
        assertEquals("home-secret", socket.settings().getString("Wifi_Password"));
        assertEquals("11", socket.settings().getString("Channel"));
    }

    @Test
    public void pullToRefreshShowsTheGatewaysNewScanEvenWhenEmpty() throws Exception {
        logInWithGateway(true);
        socket.addNetwork("HomeNet", 80, "WPA2PSK", 11);
        SearchWiFiActivity search = start(SearchWiFiActivity.class, new Intent(app, SearchWiFiActivity.class));
        ListView list = search.findViewById(R.id.list_view);
        await("the gateway's network", () -> list.getAdapter().getCount() == 1);
        // The gateway's networks are cleared after the first load, so the rescan returns nothing
        // and the list must drop its old row rather than keep it.
        socket.clearNetworks();
        pull(search.findViewById(R.id.refresh_layout));
        await("the empty rescan", () -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void leavingTheWiFiListStopsItsTimer() throws Exception {
        ActivityController<SearchWiFiActivity> screen = Robolectric.buildActivity(SearchWiFiActivity.class).setup();
        // A Timer that has been cancelled throws IllegalStateException on schedule, so the throw
        // proves that destroying the screen cancelled this one.
        Timer timer = screen.get().views.timer;
        screen.pause().stop().destroy();
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void gatewayWifiPasswordIsSetAfterTheAccountPassword() throws Exception {
        logInWithGateway(true);
        start(StartGWSettingActivity.class, new Intent(app, StartGWSettingActivity.class))
                .findViewById(R.id.change_password).performClick();
        SettingPwdActivity form = next(SettingPwdActivity.class);
        type(form, R.id.input_pwd, "new-wifi-key");
        type(form, R.id.input_pwd_confirm, "new-wifi-key");
        form.findViewById(R.id.confirm).performClick();
        // After the form, the account password is asked in a dialog before the new key goes to the
        // gateway.
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.ed_password)).setText("pass1234");
        ask.findViewById(R.id.confirm).performClick();
        awaitDialog(app.getString(R.string.setting_gateway_pwd_success));
        assertEquals("new-wifi-key", socket.wifiPassword());
    }

    @Test
    public void wifiPasswordFormChecksItsEntriesAndTheAccountPassword() throws Exception {
        logInWithGateway(true);
        SettingPwdActivity form = open(SettingPwdActivity.class);
        // "short" has 5 characters and is refused for its length. The mismatched pair below
        // ("kez") clears the first field.
        type(form, R.id.input_pwd, "short");
        type(form, R.id.input_pwd_confirm, "short");
        form.findViewById(R.id.confirm).performClick();
        awaitDialog(app.getString(R.string.setting_gateway_pwd_length));
        type(form, R.id.input_pwd, "new-wifi-key");
        type(form, R.id.input_pwd_confirm, "new-wifi-kez");
        form.findViewById(R.id.confirm).performClick();
        awaitDialog(app.getString(R.string.setting_gateway_pwd_confirm_fail));
        assertEquals("", ((EditText) form.findViewById(R.id.input_pwd)).getText().toString());
        type(form, R.id.input_pwd, "new-wifi-key");
        type(form, R.id.input_pwd_confirm, "new-wifi-key");
        form.findViewById(R.id.confirm).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.ed_password)).setText("wrong-pass");
        ask.findViewById(R.id.confirm).performClick();
        awaitDialog("密碼輸入錯誤");
        // The wrong account password leaves the gateway's key at 12345678, not the new one.
        assertEquals("12345678", socket.wifiPassword());
    }

    @Test
    public void gatewayThatDoesNotAnswerShowsTheFailure() throws Exception {
        // No socket listens, so the connection fails and the screen stays open under the failure
        // dialog.
        logInWithGateway(false);
        StartGWSettingActivity start = start(StartGWSettingActivity.class, new Intent(app, StartGWSettingActivity.class));
        start.findViewById(R.id.next).performClick();
        awaitDialog(app.getString(R.string.setting_gateway_connect_fail));
        assertFalse(start.isFinishing());
    }

    @Test
    public void settingsTheGatewayRefusesShowTheFailure() throws Exception {
        logInWithGateway(true);
        open(SettingInternetModemActivity.class).findViewById(R.id.static_ip).performClick();
        SettingInternetStaticIPActivity form = next(SettingInternetStaticIPActivity.class);
        // This three-part address ends in the connect-failure dialog, and the socket records no
        // Net_Mode.
        type(form, R.id.ip_address, "192.168.1");
        form.findViewById(R.id.confirm).performClick();
        next(SettingGatewayInternetActivity.class);
        awaitDialog(app.getString(R.string.setting_gateway_connect_fail));
        assertEquals("", socket.settings().optString("Net_Mode"));
    }
}
