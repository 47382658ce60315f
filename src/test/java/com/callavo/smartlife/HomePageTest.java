/*
 * Drives the home page against the gateway and MQTT broker that the base test sets up. Each test
 * seeds device types with gatewayWith, opens the home page, and pushes changes through the gateway
 * object. It then uses await until the polled panels or the stored devices reflect those changes.
 * Counts run one above the number of types passed, because the gateway's own record is stored too,
 * as the removal test shows by keeping stored(gatewayMac). retainedOn uses a separate Paho client
 * to inspect what the broker still retains on a topic.
 */
package com.callavo.smartlife;

import android.view.View;

import com.callavo.smartlife.model.DeviceModel;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HomePageTest extends GatewayTest {
    @Test
    public void homePageListsTheDevicesAndCountsThem() throws Exception {
        // Three types give four list items: the devices mac(1) to mac(3) plus the gateway's own
        // entry.
        gatewayWith("80", "A2", "81");
        gateway.device(mac(1)).values.put("B", "1");
        gateway.device(mac(2)).values.put("B", "1");
        // mac(2) gets link status 0, so it is the device the connection-lost counter is expected
        // to pick up.
        gateway.device(mac(2)).linkStatus = 0;
        // Setting 0500 to 3 is the change these tests pair with an alert, here on mac(3).
        gateway.change(mac(3), "0500", "3");
        HomePageActivity home = home();
        assertEquals(4, home.deviceListPage.deviceAdapter.getItemCount());
        // The first listed device was given no name, so it carries the localized type-80 string.
        assertEquals(app.getString(R.string.device_type_80), home.deviceListPage.devices.get(0).getDevice_name());
        // The three counters are filled by a poll, not at creation, so the test waits until each
        // reads exactly 1 instead of asserting at once.
        await("the polled counts", () -> count(home.mainPanel.alertCountText) == 1
                && count(home.mainPanel.connectLoseCountText) == 1 && count(home.mainPanel.lowBatteryCountText) == 1);
    }

    @Test
    public void recreatedHomePageKeepsTheSessionAndItsPanels() throws Exception {
        gatewayWith("80");
        logInToGateway();
        // Auto-login is switched off after the log-in, so the session check after recreation
        // cannot be satisfied by a fresh automatic log-in.
        settings.setAutoLogin(false);
        ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        // recreate replaces the activity instance, which is why the checks below read it through
        // controller.get() rather than through a saved reference.
        controller.recreate();
        assertTrue(settings.hasLoginState());
        await("the polled device count", () -> count(controller.get().mainPanel.deviceCountText) == 2);
        controller.get().finish();
    }

    @Test
    public void zoneDeviceWithNoValueYetIsListed() throws Exception {
        gatewayWith("80", "90");
        HomePageActivity home = home();
        // Passes only once the tile at position 2 has been bound, so a type-90 device with no
        // value yet must not stop the list from rendering it.
        await("the tiles", () -> home.deviceListPage.deviceView.findViewHolderForAdapterPosition(2) != null);
    }

    @Test
    public void statusPollShowsWhatTheGatewayPushed() throws Exception {
        gatewayWith("80", "81");
        HomePageActivity home = home();
        // The change is pushed after the page is open, so it can only arrive through the running
        // status poll.
        gateway.change(mac(2), "B", "1");
        await("the low battery count", () -> count(home.mainPanel.lowBatteryCountText) == 1);
    }

    @Test
    public void deviceMissingFromTheGatewaysListIsRemoved() throws Exception {
        gatewayWith("80", "A2");
        HomePageActivity home = home();
        // After mac(2) is dropped from the gateway's list, the change to mac(1) gives the app a
        // new report to react to; the count then falls from 3 to 2.
        gateway.removeDevice(mac(2));
        gateway.change(mac(1), "0500", "3");
        await("the device to go", () -> count(home.mainPanel.deviceCountText) == 2);
        assertNull(stored(mac(2)));
        // Only the missing device is deleted; the gateway's own record stays stored.
        assertNotNull(stored(gatewayMac));
    }

    @Test
    public void reportOfAnUnknownDeviceIsIgnored() throws Exception {
        gatewayWith("80");
        home();
        // A raw report for a MAC that was never added to the gateway.
        gateway.reply(new JSONObject().put("C", "RP").put("M", "00158DFFFFFFFFFF").put("I", "0006").put("V", "1"));
        // The later change to a known device acts as a marker: once B=1 lands on mac(1), the
        // unknown report before it has been handled.
        gateway.change(mac(1), "B", "1");
        await("the known device's value", () -> stored(mac(1)).getDevice_value().contains("B=1"));
        assertNull(stored("00158DFFFFFFFFFF"));
        // Two records means the gateway plus mac(1), so no entry was created for the unknown MAC.
        assertEquals(2, DeviceModel.getInstance(app).getDeviceCount());
    }

    @Test
    public void pairingListsEachNewDeviceThatJoins() throws Exception {
        gatewayWith("80");
        HomePageActivity home = home();
        home.findViewById(R.id.add_device).performClick();
        assertEquals(JoinDeviceActivity.class.getName(), awaitNext(home));
        JoinDeviceActivity join = show(JoinDeviceActivity.class);
        join.views.reSearchButton.performClick();
        // mac(1) already belongs to the gateway, so powerOn is retried only until joining is
        // permitted; that device must not show up as new below.
        await("joining permitted", () -> gateway.powerOn(mac(1), "80"));
        assertTrue(gateway.powerOn(mac(2), "A2"));
        await("the new device listed", () -> join.views.adapter.getCount() == 1);
        // The list holds mac(2) alone, the one device that joined fresh.
        assertEquals(mac(2), join.views.deviceList.getJSONObject(0).getString("M"));
        join.views.stopSearchButton.performClick();
        // Once searching stops, the gateway refuses the join, and the list stays at one device.
        await("joining stopped", () -> !gateway.powerOn(mac(3), "81"));
        assertEquals(1, join.views.adapter.getCount());
    }

    @Test
    public void retainedMessageIsClearedUnread() throws Exception {
        gatewayWith("A2");
        // The topic the app receives gateway messages on; a retained report published here would
        // reach the app as soon as it subscribes.
        String topic = "MPlace/G08_APP/" + gatewayMac;
        MqttClient other = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        other.connect();
        // The last argument marks the message retained, so the broker keeps it for future
        // subscribers.
        other.publish(topic, ("{\"C\":\"RP\",\"M\":\"" + mac(1) + "\",\"I\":\"0006\",\"V\":\"1\"}").getBytes(), 0, true);
        other.disconnect();
        home();
        // The retained report must not be applied: mac(1)'s stored value gains no 0006 entry.
        assertFalse(stored(mac(1)).getDevice_value().contains("0006"));
        await("the retained message cleared", () -> !retainedOn(topic));
    }

    /** Whether a fresh subscriber gets a retained message on the topic before a marker it sends once subscribed. */
    private static boolean retainedOn(String topic) throws Exception {
        MqttClient probe = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        probe.connect();
        String marker = "probe/" + probe.getClientId();
        BlockingQueue<Boolean> retained = new LinkedBlockingQueue<>();
        // The marker is published only after both subscriptions, and a retained message is
        // delivered on subscribe, so whichever lands first in the queue tells whether one was
        // retained.
        probe.subscribe(marker, (t, message) -> retained.add(false));
        probe.subscribe(topic, (t, message) -> {
            if (message.isRetained()) {
                retained.add(true);
            }
        });
        probe.publish(marker, new byte[] {1}, 0, false);
        // A null after five seconds means nothing arrived and is treated as retained, so the
        // caller's await keeps retrying instead of passing.
        Boolean first = retained.poll(5, TimeUnit.SECONDS);
        probe.disconnect();
        probe.close();
        return first == null || first;
    }

    @Test
    public void systemDailyScreenOpensFromTheMenu() throws Exception {
        gatewayWith("80");
        HomePageActivity home = home();
        home.findViewById(R.id.sys_daily).performClick();
        // The menu item starts SystemDailyActivity, which is then shown with its list visible.
        assertEquals(SystemDailyActivity.class.getName(), awaitNext(home));
        SystemDailyActivity daily = show(SystemDailyActivity.class);
        assertEquals(View.VISIBLE, daily.findViewById(R.id.list_view).getVisibility());
    }
}
