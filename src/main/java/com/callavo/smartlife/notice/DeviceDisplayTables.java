package com.callavo.smartlife.notice;

import android.content.Context;

import com.callavo.smartlife.R;

import java.util.Locale;

/**
 * What the app shows for each device type and cluster, and the error texts for failed server
 * requests. Every method is static; adapters keep an instance only to call them through.
 *
 * Device types: 80 door/window sensor, 81 motion sensor, 90 smoke detector, A0 temperature and
 * humidity sensor, A2 smart plug, A3 wall switch, A4 siren, A5 three-channel switch, A6 CO2
 * sensor, A7 water leak sensor, B0 soil moisture sensor, B1 soil temperature sensor, D0 panic
 * button, FF the gateway, FFF the camera.
 */
public class DeviceDisplayTables {

    /**
     * Types stored as security devices: they raise alarms ("0500") or, through their
     * temperature/humidity limits, can trigger a control link. The smoke detector (90) is not one:
     * MqttHelper's RP handler sets and clears its alert itself, notifying each change.
     */
    public static final String[] sensorCodes = {"80", "81", "A0", "A7", "B1", "D0"};

    /**
     * Types whose detail page shows the temperature limit row, preset to 20 and 10.
     */
    public static final String[] defaultNames = {"A0", "B1"};

    public DeviceDisplayTables(Context context) {
    }

    private static String normalise(String type) {
        return type == null ? "" : type.trim().toUpperCase(Locale.US);
    }

    private static int stringId(String name, Context context) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * Text for a failed server request. code is the reply's "S", "-1" when no reply came within
     * 20 s, or "publish failure" / "publish noAes failure" when sending failed. A server code gets
     * the string mqtt_error_<code> when there is one, and the generic text with the code
     * otherwise. Never null.
     */
    public static String getMqttError(String code, Context context) {
        if (code == null || code.trim().isEmpty()) {
            return context.getString(R.string.mqtt_error_generic);
        }
        code = code.trim();
        switch (code) {
            case "-1":
                return context.getString(R.string.mqtt_error_timeout);
            case "publish failure":
            case "publish noAes failure":
                return context.getString(R.string.mqtt_error_publish);
            default:
                int id = code.matches("[A-Za-z0-9_]+") ? stringId("mqtt_error_" + code, context) : 0;
                if (id != 0) {
                    return context.getString(id);
                }
                return context.getString(R.string.mqtt_error_generic) + " (" + code + ")";
        }
    }

    public static String getDeviceTypeName(String type, Context context) {
        switch (normalise(type)) {
            case "80":
                return context.getString(R.string.device_type_80);
            case "81":
                return context.getString(R.string.device_type_81);
            case "90":
                return context.getString(R.string.device_type_90);
            case "A0":
                return context.getString(R.string.device_type_a0);
            case "A2":
                return context.getString(R.string.device_type_a2);
            case "A3":
                return context.getString(R.string.device_type_a3);
            case "A4":
                return context.getString(R.string.device_type_a4);
            case "A5":
                return context.getString(R.string.device_type_a5);
            case "A6":
                return context.getString(R.string.device_type_a6);
            case "A7":
                return context.getString(R.string.device_type_a7);
            case "B0":
                return context.getString(R.string.device_type_b0);
            case "B1":
                return context.getString(R.string.device_type_b1);
            case "D0":
                return context.getString(R.string.device_type_d0);
            case "FF":
                return context.getString(R.string.device_type_ff);
            case "FFF":
                return context.getString(R.string.device_type_fff);
            default:
                return context.getString(R.string.device_type_unknown);
        }
    }

    /**
     * 1 for devices the app switches (plugs, switches, siren, camera), 0 for sensors, -1 for the
     * gateway (as DeviceModel stores its own row). Unknown types count as sensors.
     */
    public static int getDeviceFlag(String type, Context context) {
        switch (normalise(type)) {
            case "A2":
            case "A3":
            case "A4":
            case "A5":
            case "FFF":
                return 1;
            case "FF":
                return -1;
            default:
                return 0;
        }
    }

    /**
     * The clusters a control link watches on a device of this type, each followed by ";".
     * "0402"/"0405" links carry an upper and a lower limit, the others fire on the alarm.
     */
    public static String getClusterList(String type, Context context) {
        switch (normalise(type)) {
            case "80":
            case "81":
            case "90":
            case "A7":
            case "D0":
                return "0500;";
            case "A0":
                return "0402;0405;";
            case "A2":
            case "A3":
            case "A4":
            case "A5":
                return "0006;";
            case "A6":
                return "040D;";
            case "B0":
                return "04A0;";
            case "B1":
                return "0402;";
            default:
                return "";
        }
    }

    /**
     * The string cluster_title_<cluster>, or the cluster id itself when there is none.
     */
    public static String getClusterTitle(String cluster, Context context) {
        if (cluster == null) {
            return "";
        }
        int id = stringId("cluster_title_" + cluster, context);
        return id != 0 ? context.getString(id) : cluster;
    }

    /**
     * The unit of a cluster's value, from the string cluster_type_<cluster>; "" when it has none.
     */
    public static String getClusterTypeName(String cluster, Context context) {
        if (cluster == null) {
            return "";
        }
        int id = stringId("cluster_type_" + cluster, context);
        return id != 0 ? context.getString(id) : "";
    }

    /**
     * The sensors that show several values on their tile use the icons DeviceListAdapter looks
     * for (temperature_humidity, co2_icon, earth_humidity, earth_temperature).
     */
    public static int getIconResId(String type) {
        switch (normalise(type)) {
            case "80":
                return R.mipmap.device_80;
            case "81":
                return R.mipmap.device_81;
            case "90":
                return R.mipmap.device_90;
            case "A0":
                return R.mipmap.temperature_humidity;
            case "A2":
                return R.mipmap.device_a2;
            case "A3":
                return R.mipmap.device_a3;
            case "A4":
                return R.mipmap.device_a4;
            case "A5":
                return R.mipmap.device_a5;
            case "A6":
                return R.mipmap.co2_icon;
            case "A7":
                return R.mipmap.device_a7;
            case "B0":
                return R.mipmap.earth_humidity;
            case "B1":
                return R.mipmap.earth_temperature;
            case "D0":
                return R.mipmap.device_d0;
            case "FF":
                return R.mipmap.device_ff;
            case "FFF":
                return R.mipmap.device_fff;
            default:
                return R.mipmap.device_unknown;
        }
    }
}
