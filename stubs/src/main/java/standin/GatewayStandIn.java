/*
 * Stand-in for the gateway, a device that is not part of this project: it answers the app's "C"
 * commands on MPlace/G08_GW/<mac> from its own state (its devices and their values, its alarm
 * mode, the control links and scenes it was sent, the logs of what happened to it, pairing), on
 * MPlace/G08_APP/<mac>, pushes RP and PN when a device's state changes, and passes on to the phones
 * the RM that takes a sub-account off it.
 * Run alone: java standin.GatewayStandIn <gatewayMac> [brokerUrl]
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
    /** What happened to the gateway: device values (GL "RP") and commands it carried out (GL "EV"). */
    final List<JSONObject> valueLog = new ArrayList<>(), eventLog = new ArrayList<>();
    JSONArray links = new JSONArray(), scenes = new JSONArray();
    String mode = "H";
    boolean joining;
    long backupTime;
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

    public synchronized Device device(String deviceMac) {
        return devices.get(deviceMac);
    }

    public synchronized void removeDevice(String deviceMac) {
        devices.remove(deviceMac);
    }

    public synchronized JSONArray links() {
        return links;
    }

    public synchronized JSONArray scenes() {
        return scenes;
    }

    public synchronized void setScenes(JSONArray scenes) {
        this.scenes = scenes;
    }

    public synchronized String mode() {
        return mode;
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(eventLog);
    }

    /** A new device is powered on: it joins, and is announced, only while joining is permitted. */
    public synchronized boolean powerOn(String deviceMac, String type) throws Exception {
        if (!joining) {
            return false;
        }
        addDevice(deviceMac, type);
        reply(new JSONObject().put("C", "AN").put("M", deviceMac).put("D", type));
        return true;
    }

    /** A device reports a new value: logged and pushed as RP; an alarm is also pushed as PN. */
    public synchronized void change(String deviceMac, String cluster, String value) throws Exception {
        Device device = devices.get(deviceMac);
        device.values.put(cluster, value);
        device.linkStatus = 1;
        long now = System.currentTimeMillis() / 1000;
        valueLog.add(new JSONObject().put("H", "1").put("M", deviceMac).put("I", cluster).put("V", value)
                .put("T", now).put("P", "1"));
        reply(new JSONObject().put("C", "RP").put("M", deviceMac).put("I", cluster).put("V", value));
        if ("0500".equals(cluster) && "3".equals(value)) {
            alarmEvents++;
            reply(new JSONObject().put("C", "PN").put("M", deviceMac).put("T", 0).put("I", cluster).put("V", value));
        }
    }

    /** A device stops answering the gateway: pushed as PN with T 1. */
    public synchronized void lose(String deviceMac) throws Exception {
        devices.get(deviceMac).linkStatus = 0;
        reply(new JSONObject().put("C", "PN").put("M", deviceMac).put("T", 1));
    }

    /** Publishes to the app as this gateway. */
    public void reply(JSONObject message) {
        send("MPlace/G08_APP/" + mac, message);
    }

    private void logEvent(String event, String user, String deviceMac, String value) throws Exception {
        eventLog.add(new JSONObject().put("H", "1").put("M", deviceMac).put("U", user).put("E", event)
                .put("V", value).put("T", System.currentTimeMillis() / 1000));
    }

    /** Channel switches (A5) hold one bit per channel: V/2 picks the bit, V%2 is its new state. */
    private static String switched(Device device, int v) {
        if (!"A5".equals(device.type)) {
            return String.valueOf(v);
        }
        int level = Integer.parseInt(device.values.optString("0006", "0")), bit = 1 << (v / 2);
        return String.valueOf(v % 2 == 1 ? level | bit : level & ~bit);
    }

    @Override
    protected synchronized void handle(String topic, JSONObject request) throws Exception {
        String user = request.optString("U");
        Device device = devices.get(request.optString(request.has("O") ? "O" : "M"));
        switch (request.optString("C")) {
            case "AR":
                JSONArray list = new JSONArray();
                for (Device each : devices.values()) {
                    list.put(new JSONObject().put("M", each.mac).put("N", each.shortAddress)
                            .put("D", each.type).put("NA", each.name)
                            .put("V", new JSONObject(each.values.toString()).put("LinkQ", "90"))
                            .put("S", each.linkStatus));
                }
                reply(new JSONObject().put("C", "AR").put("A", list).put("I", alarmEvents));
                break;
            case "SP":
                mode = request.optString("V");
                logEvent("SR", user, mac, mode);
                reply(new JSONObject().put("C", "SR").put("M", mode));
                break;
            case "EM":
                logEvent("EM", user, mac, "");
                break;
            case "PM":
                if (device != null) {
                    logEvent("PM", user, device.mac, request.optString("V"));
                    change(device.mac, "0006", switched(device, request.optInt("V")));
                }
                break;
            case "SN":
                if (device != null) {
                    device.name = request.optString("NA");
                }
                break;
            case "DD":
                if (devices.remove(request.optString("M")) != null) {
                    logEvent("DD", user, request.optString("M"), "");
                }
                break;
            case "GI":
                JSONObject info = new JSONObject().put("C", "GI").put("Model", "G08").put("Ver", "1.0.3")
                        .put("NetMode", "DHCP");
                reply(backupTime > 0 ? info.put("BK_Time", backupTime) : info);
                break;
            case "RE":
                backupTime = System.currentTimeMillis() / 1000;
                break;
            case "GL":
                JSONArray rows = new JSONArray();
                for (JSONObject row : "RP".equals(request.optString("B")) ? valueLog : eventLog) {
                    if (row.getLong("T") > request.optLong("T")) {
                        rows.put(row);
                    }
                }
                reply(new JSONObject().put("C", "GL").put("B", request.optString("B"))
                        .put("A", rows.put(new JSONObject().put("H", "0"))));
                break;
            case "RT":
                boolean isLinks = "LS".equals(request.optString("B"));
                reply(new JSONObject().put("C", "RT").put("B", request.optString("B"))
                        .put(isLinks ? "A" : "L", isLinks ? links : scenes));
                break;
            case "LS":
                links = request.getJSONArray("A");
                logEvent("LS", user, mac, "");
                break;
            case "PF":
                scenes = request.getJSONArray("L");
                logEvent("PF", user, mac, "");
                break;
            case "PJ":
                joining = request.optInt("V") == 1;
                logEvent("PJ", user, mac, request.optString("V"));
                break;
            case "RM":
                // A sub-account taken off this gateway: the phones on it are told.
                reply(request);
                break;
            default:
                // PN is the app's echo of the gateway's own push; it needs no answer.
                break;
        }
    }
}
