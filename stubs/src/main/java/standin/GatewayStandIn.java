/*
 * Stand-in for the gateway, a device that is not part of this project: it answers the app's "C"
 * commands on MPlace/G08_GW/<mac> from its own state (its devices and their values), on
 * MPlace/G08_APP/<mac>.
 * Run alone: java standin.GatewayStandIn <gatewayMac> [brokerUrl]
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class GatewayStandIn extends MqttStandIn {
    public static class Device {
        public final String mac, type;
        public String shortAddress = "0001", name = "";
        public int linkStatus = 1;
        public final JSONObject values = new JSONObject();

        public Device(String mac, String type) {
            this.mac = mac;
            this.type = type;
        }
    }

    final String mac;
    final Map<String, Device> devices = new LinkedHashMap<>();
    int alarmEvents;

    public GatewayStandIn(String brokerUrl, String mac) throws Exception {
        super(brokerUrl, "MPlace/G08_GW/" + mac);
        this.mac = mac;
    }

    public static void main(String[] args) throws Exception {
        new GatewayStandIn(args.length > 1 ? args[1] : "tcp://127.0.0.1:1883", args[0]);
        System.out.println("gateway stand-in running");
    }

    public synchronized Device addDevice(String deviceMac, String type) {
        Device device = new Device(deviceMac, type);
        devices.put(deviceMac, device);
        return device;
    }

    /** Publishes to the app as this gateway. */
    public void reply(JSONObject message) {
        send("MPlace/G08_APP/" + mac, message);
    }

    @Override
    protected synchronized void handle(String topic, JSONObject request) throws Exception {
        switch (request.optString("C")) {
            case "AR":
                JSONArray list = new JSONArray();
                for (Device device : devices.values()) {
                    list.put(new JSONObject().put("M", device.mac).put("N", device.shortAddress)
                            .put("D", device.type).put("NA", device.name)
                            .put("V", new JSONObject(device.values.toString()).put("LinkQ", "90"))
                            .put("S", device.linkStatus));
                }
                reply(new JSONObject().put("C", "AR").put("A", list).put("I", alarmEvents));
                break;
            default:
                break;
        }
    }
}
