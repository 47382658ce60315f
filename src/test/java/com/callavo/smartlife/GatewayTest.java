package com.callavo.smartlife;

import android.app.Activity;
import android.widget.TextView;

import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.model.DeviceModel;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Each test gets a gateway stand-in of its own, bound to a new account that logs in as the app does. */
public abstract class GatewayTest extends AppTest {
    protected GatewayStandIn gateway;
    protected String gatewayMac, user;
    private final List<ActivityController<?>> shown = new ArrayList<>();

    /** A gateway with devices of the given types, their MACs numbered mac(1), mac(2)... */
    protected void gatewayWith(String... types) throws Exception {
        gatewayMac = String.format("00124B%010X", System.nanoTime() & 0xFFFFFFFFFFL);
        user = "u" + gatewayMac.substring(8);
        gateway = new GatewayStandIn(BROKER, gatewayMac);
        for (int i = 0; i < types.length; i++) {
            gateway.addDevice(mac(i + 1), types[i]);
        }
        server.addAccount(user, "pass1234", user + "@example.com");
        server.addGateway(user, gatewayMac, gatewayMac.substring(0, 15) + "9", "AA:BB:CC:00:00:01", "Home");
    }

    protected String mac(int n) {
        return String.format("00158D%08X%02X", gatewayMac.hashCode(), n);
    }

    protected void logInToGateway() throws Exception {
        assertEquals(HomePageActivity.class.getName(), awaitNext(logIn(user, "pass1234")));
    }

    /** Logs in and opens the home page once its device list came from the gateway. */
    protected HomePageActivity home() throws Exception {
        logInToGateway();
        HomePageActivity home = show(HomePageActivity.class);
        await("the device list", () -> count(home.mainPanel.deviceCountText) == DeviceModel.getInstance(app).getDeviceCount()
                && DeviceModel.getInstance(app).getDeviceCount() > 1);
        return home;
    }

    /** Clicks the home page's tile of that position and opens the device detail it leads to. */
    protected DeviceDetailActivity detail(HomePageActivity home, int position) throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        home.deviceListPage.deviceView.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertEquals(DeviceDetailActivity.class.getName(), awaitNext(home));
        return show(DeviceDetailActivity.class);
    }

    /** Presses the confirm button of the AskDialog shown last. */
    protected void confirmDialog() throws Exception {
        await("a question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
    }

    protected <T extends Activity> T show(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        shown.add(controller);
        return controller.get();
    }

    protected Device stored(String mac) {
        return DeviceModel.getInstance(app).getDeviceByMac(mac);
    }

    static int count(TextView text) {
        return Integer.parseInt(text.getText().toString());
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    @After
    public void stopGateway() {
        HomePageActivity.polling = false;
        for (ActivityController<?> each : shown) {
            each.get().finish();
        }
        if (gateway != null) {
            gateway.close();
        }
    }
}
