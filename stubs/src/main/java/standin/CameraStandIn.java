/*
 * Stand-in for the camera on a gateway, a device that is not part of this project: it answers the
 * app's camera commands on MPlace/G08_GW_CAMERA/<gatewayMac> (CAP, CAL, CAF, CAD, CAR) from its own
 * state (its captures, its recordings, its name) on MPlace/G08_APP_CAMERA/<gatewayMac>, and serves
 * the files it names over HTTP on 127.0.0.1. Pictures are plain generated one-colour JPEGs and a
 * recording is a small generated file. Its name is the one its gateway lists it by.
 * Run alone: java standin.CameraStandIn <gatewayMac> <cameraId> [brokerUrl]
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class CameraStandIn extends MqttStandIn {
    public static final int WIDTH = 64, HEIGHT = 48;
    static final Color[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE};

    final String gatewayMac;
    /** This camera as its gateway lists it: its id (mac) and its name. */
    final GatewayStandIn.Device listing;
    /** Capture name (yyyyMMdd_HHmmss) to its picture files. */
    final Map<String, List<String>> captures = new LinkedHashMap<>();
    /** Every file the camera holds, served by name. */
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final HttpServer http;
    long clock = System.currentTimeMillis();

    public CameraStandIn(String brokerUrl, String gatewayMac, GatewayStandIn.Device listing) throws Exception {
        super(brokerUrl, "MPlace/G08_GW_CAMERA/" + gatewayMac);
        this.gatewayMac = gatewayMac;
        this.listing = listing;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body;
            synchronized (this) {
                body = files.get(exchange.getRequestURI().getPath().substring(1));
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        http.start();
    }

    public static void main(String[] args) throws Exception {
        GatewayStandIn.Device listing = new GatewayStandIn.Device(args[1], "FFF");
        listing.name = "Camera " + args[1];
        CameraStandIn camera = new CameraStandIn(args.length > 2 ? args[2] : "tcp://127.0.0.1:1883", args[0], listing);
        camera.capture(3);
        camera.capture(1);
        System.out.println("camera stand-in running, files at " + camera.baseUrl());
    }

    /** Where its files are served: the app's file path prefix. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Takes a snapshot of 1 to 3 pictures, as a trigger does, and returns the capture's name. */
    public synchronized String capture(int pictures) throws Exception {
        String name = nextName();
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= pictures; i++) {
            BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(COLOURS[(i - 1) % COLOURS.length]);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            names.add(name + "-" + i + ".jpg");
            files.put(name + "-" + i + ".jpg", jpeg.toByteArray());
        }
        captures.put(name, names);
        return name;
    }

    public synchronized boolean removeCapture(String name) {
        List<String> names = captures.remove(name);
        if (names == null) {
            return false;
        }
        files.keySet().removeAll(names);
        return true;
    }

    public synchronized List<String> captures() {
        return new ArrayList<>(captures.keySet());
    }

    /** The recordings it holds, by file name. */
    public synchronized List<String> recordings() {
        List<String> recordings = new ArrayList<>();
        for (String name : files.keySet()) {
            if (name.endsWith(".mp4")) {
                recordings.add(name);
            }
        }
        return recordings;
    }

    /** Files are named by the camera's clock; two in one second get the next second. */
    private String nextName() {
        clock = Math.max(clock + 1000, System.currentTimeMillis());
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(clock));
    }

    private JSONObject answer(String command) throws Exception {
        return new JSONObject().put("C", command).put("U", listing.mac);
    }

    @Override
    protected synchronized void handle(String topic, JSONObject request) throws Exception {
        String command = request.optString("C");
        if (request.has("U") && !listing.mac.equals(request.optString("U"))) {
            return;
        }
        JSONObject answer = answer(command);
        switch (command) {
            case "CAP":
                answer.put("P", listing.name);
                break;
            case "CAL":
                if (request.has("P")) {
                    listing.name = request.optString("P");
                }
                JSONArray list = new JSONArray();
                for (String name : captures.keySet()) {
                    list.put(new JSONObject().put("F", name));
                }
                answer.put("P", listing.name).put("D", list);
                break;
            case "CAF":
                List<String> pictures = captures.get(request.optString("F"));
                answer.put("S", pictures == null ? 1 : 0);
                if (pictures != null) {
                    answer.put("F", new JSONArray(pictures));
                }
                break;
            case "CAD":
                answer.put("F", request.optString("F")).put("S", removeCapture(request.optString("F")) ? 0 : 1);
                break;
            case "CAR":
                String recording = nextName() + ".mp4";
                // an MP4 file-type box: the start of a recording, and all of this one
                files.put(recording, new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
                answer.put("F", new JSONArray().put(recording));
                break;
            default:
                return;
        }
        send("MPlace/G08_APP_CAMERA/" + gatewayMac, answer);
    }

    @Override
    public void close() {
        http.stop(0);
        super.close();
    }
}
