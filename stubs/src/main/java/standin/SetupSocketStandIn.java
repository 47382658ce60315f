/*
 * Stand-in for the gateway's set-up socket (the gateway is a device, not part of this project): a
 * TCP server that takes one request per connection ("," + JSON, no newline, no half-close), answers
 * one JSON object from its own state and closes. NC: is this the gateway; WI: the Wi-Fi networks
 * it sees; WK: stores its own Wi-Fi password; SE: stores its internet settings. Wrong input gets a
 * non-zero S: 1 for another gateway's MAC, 2 for a value it cannot take.
 * Run alone: java standin.SetupSocketStandIn <gatewayMac> [port (7788)] [ssid:power:encryp ...]
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class SetupSocketStandIn {
    static final int OK = 0, OTHER_GATEWAY = 1, BAD_VALUE = 2;
    static final String IP = "(\\d{1,3})(\\.\\d{1,3}){3}";

    final String mac;
    final ServerSocket server;
    /** The networks it sees, by SSID: {"S","R","Wifi_Mode","Encryp","Channel","needPassword"}. */
    final Map<String, JSONObject> networks = new LinkedHashMap<>();
    String wifiPassword = "12345678";
    JSONObject settings = new JSONObject();

    public SetupSocketStandIn(String mac, int port) throws IOException {
        this.mac = mac;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(5000);
                    JSONObject answer;
                    try {
                        answer = answer(new JSONObject(readObject(socket)));
                    } catch (Exception e) {
                        answer = new JSONObject().put("S", BAD_VALUE);
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write(answer.toString().getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception e) {
                    if (!server.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "setup-socket-" + port);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        SetupSocketStandIn gateway = new SetupSocketStandIn(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 7788);
        for (int i = 2; i < args.length; i++) {
            String[] network = args[i].split(":");
            gateway.addNetwork(network[0], network.length > 1 ? Integer.parseInt(network[1]) : 80,
                    network.length > 2 ? network[2] : "WPA2PSK", 6);
        }
        System.out.println("gateway set-up socket stand-in running");
    }

    public synchronized void addNetwork(String ssid, int power, String encryp, int channel) throws Exception {
        networks.put(ssid, new JSONObject().put("S", ssid).put("R", power).put("Wifi_Mode", "11BGN")
                .put("Encryp", encryp).put("Channel", String.valueOf(channel))
                .put("needPassword", !"NONE".equals(encryp)));
    }

    public synchronized void clearNetworks() {
        networks.clear();
    }

    public synchronized String wifiPassword() {
        return wifiPassword;
    }

    /** The internet settings it holds (the last SE it took). */
    public synchronized JSONObject settings() throws Exception {
        return new JSONObject(settings.toString());
    }

    public void close() throws IOException {
        server.close();
    }

    /** Reads past the leading "," up to the end of one JSON object; the client does not close. */
    static String readObject(Socket socket) throws IOException {
        Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder();
        int depth = 0;
        boolean quoted = false, escaped = false;
        for (int c = in.read(); c != -1; c = in.read()) {
            if (depth == 0 && c != '{') {
                continue;
            }
            text.append((char) c);
            if (escaped) {
                escaped = false;
            } else if (quoted) {
                escaped = c == '\\';
                quoted = c != '"';
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                break;
            }
        }
        return text.toString();
    }

    synchronized JSONObject answer(JSONObject request) throws Exception {
        JSONObject answer = new JSONObject();
        if (!mac.equals(request.optString("M"))) {
            return answer.put("S", OTHER_GATEWAY);
        }
        switch (request.optString("C")) {
            case "NC":
                return answer.put("S", OK);
            case "WI":
                return answer.put("S", OK).put("A", new JSONArray(networks.values()));
            case "WK":
                String key = request.optString("K");
                if (key.length() < 8 || key.length() > 63) {
                    return answer.put("S", BAD_VALUE);
                }
                wifiPassword = key;
                return answer.put("S", OK);
            case "SE":
                if (!acceptable(request)) {
                    return answer.put("S", BAD_VALUE);
                }
                settings = request;
                return answer.put("S", OK);
            default:
                return answer.put("S", BAD_VALUE);
        }
    }

    /** What each Net_Mode needs for the gateway to reach the internet with it. */
    boolean acceptable(JSONObject se) {
        switch (se.optString("Net_Mode")) {
            case "DHCP":
                return true;
            case "STAT":
                return se.optString("WAN_IP").matches(IP) && se.optString("Gateway").matches(IP)
                        && se.optString("MASK").matches(IP) && se.optString("DNS1").matches(IP)
                        && se.optString("DNS2").matches(IP);
            case "PPP":
                return !se.optString("PPPOE_Name").isEmpty() && !se.optString("PPPOE_Password").isEmpty();
            case "WIFI":
                JSONObject network = networks.get(se.optString("SSID"));
                return network != null && (!network.optBoolean("needPassword")
                        || se.optString("Wifi_Password").length() >= 8);
            default:
                return false;
        }
    }
}
