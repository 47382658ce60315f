/*
 * Turns gateway and server events into system notifications through one lazily built instance tied
 * to the application context. The three public entry points each build a line of text, from the
 * gateway's stored name, the device named by a MAC, or the server's text, and hand it to post.
 * post reads the session flag and the sound and vibration switches from AppSettings on every call,
 * picks a channel for that combination and shows the notification. The offline notice always
 * reuses one id; every other notice takes the next id from a shared counter, so they stack.
 */
package com.callavo.smartlife.notice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.callavo.smartlife.LaunchActivity;
import com.callavo.smartlife.R;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.util.Logger;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the app's notifications: device alarms, gateway offline and server messages. Nothing is
 * posted unless AppSettings.syncNotificationFlags(true) turned delivery on for the session; sound
 * and vibration follow the is_sound and is_vibration settings. Safe to call from any thread.
 */
public class NotificationHelper {
    private static final String tag = NotificationHelper.class.getSimpleName();
    /**
     * Channel ids are this prefix plus optional suffixes, e.g. "smartlife_alerts_sound_vibrate"
     * with both switches on and the bare prefix with both off.
     */
    private static final String CHANNEL_PREFIX = "smartlife_alerts";
    /** One id for the offline notice, so a repeat replaces it instead of piling up. */
    private static final int OFFLINE_ID = 1;

    private static NotificationHelper instance;

    private final Context context;
    private final NotificationManager manager;
    private final AppSettings settings;
    /**
     * Starts at 2 so counter ids never clash with OFFLINE_ID; getAndIncrement hands out each value
     * once even across threads.
     */
    private final AtomicInteger nextId = new AtomicInteger(OFFLINE_ID + 1);

    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    private NotificationHelper(Context context) {
        // The application context is kept so the long-lived instance holds no activity; the given
        // context is used only when that is null.
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        this.manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Backed by the shared preferences file, so a later syncNotificationFlags or logout is
        // seen by the next post.
        this.settings = new AppSettings(this.context);
    }

    /**
     * Removes every notification the app has posted.
     */
    public void cancelAll2() {
        manager.cancelAll();
    }

    /**
     * The gateway has not answered for a while.
     */
    public void notifyOffline() {
        String name = null;
        Device gateway = DeviceModel.getInstance(context).getGatewayDevice();
        if (gateway != null) {
            name = gateway.getDevice_name();
        }
        // An unnamed or missing gateway row falls back to the generic type name for "FF".
        if (name == null || name.isEmpty()) {
            name = DeviceDisplayTables.getDeviceTypeName("FF", context);
        }
        post(OFFLINE_ID, String.format(context.getString(R.string.device_disconnect), name));
    }

    /**
     * A gateway message about a device: "PN" ({M, T, I, V}; T 1 = lost contact, other T = alarm)
     * or an "RP" alarm report ({M, I, V}; "0500" with V 3 or 11 = alarm).
     */
    public void onAlarmMessage(String json) {
        JSONObject message;
        try {
            // Text that does not parse is logged and dropped; nothing is posted.
            message = new JSONObject(json);
        } catch (JSONException e) {
            Logger.warn(tag, "alarm message is not JSON:" + json);
            return;
        }
        // optString gives "" for a missing key, so the string comparisons and switches below never
        // see null.
        String mac = message.optString("M");
        String cluster = message.optString("I");
        String value = message.optString("V");
        String name = deviceName(mac);

        String text;
        if (message.has("T")) {
            // optInt yields 0 for a missing or non-numeric T, so such a PN counts as an alarm.
            // Example: {T:2, I:"0402", V:"25"} gives the alarm text, a space, then the cluster
            // title, ":25" and its unit.
            if (message.optInt("T") == 1) {
                text = String.format(context.getString(R.string.device_disconnect), name);
            } else {
                text = String.format(context.getString(R.string.device_occur_alarm), name);
                if (!cluster.isEmpty() && !"0500".equals(cluster)) {
                    text += " " + describe(cluster, value);
                }
            }
        } else if ("0500".equals(cluster) && isAlarm(value)) {
            text = String.format(context.getString(R.string.device_occur_alarm), name);
        } else {
            // Example: I "0006" with V "1" gives the device name, a space and the enabled text.
            text = name + " " + describe(cluster, value);
        }
        post(nextId.getAndIncrement(), text);
    }

    /**
     * A message pushed by the server.
     */
    public void notifyMessage(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        post(nextId.getAndIncrement(), text);
    }

    private String deviceName(String mac) {
        Device device = DeviceModel.getInstance(context).getDeviceByMac(mac);
        if (device != null && device.getDevice_name() != null && !device.getDevice_name().isEmpty()) {
            return device.getDevice_name();
        }
        return mac;
    }

    private static boolean isAlarm(String value) {
        return "3".equals(value) || "11".equals(value);
    }

    /**
     * The value of one cluster as the log screens word it.
     */
    private String describe(String cluster, String value) {
        switch (cluster) {
            case "0500":
                return context.getString(isAlarm(value) ? R.string.alert_trigger : R.string.alert_clear);
            case "0006":
                return context.getString("1".equals(value) ? R.string.enabled : R.string.disabled);
            // Cluster "B" is worded as power: "0" reads as normal, any other value as low.
            case "B":
                return context.getString("0".equals(value) ? R.string.power_normal : R.string.power_low);
            default:
                // A cluster with no title string shows its own id, and with no unit string adds
                // nothing after the value.
                return DeviceDisplayTables.getClusterTitle(cluster, context) + ":" + value
                        + DeviceDisplayTables.getClusterTypeName(cluster, context);
        }
    }

    private void post(int id, String text) {
        // The flag defaults to false, so nothing is posted before syncNotificationFlags(true) or
        // after logout removes it.
        if (!settings.getBoolean(AppSettings.KEY_NOTIFICATIONS)) {
            Logger.debug(tag, "notifications off, dropped:" + text);
            return;
        }
        // These default to true, so sound and vibration stay on until the user saves false.
        boolean vibrate = settings.getBooleanSetting("is_vibration");
        boolean sound = settings.getBooleanSetting("is_sound");

        Intent intent = new Intent(context, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent; a tap on any of them opens LaunchActivity.
        PendingIntent open = PendingIntent.getActivity(context, 0, intent, flags);

        // Lights are always requested; on Android 8 and later the channel chosen below decides
        // sound and vibration instead.
        int defaults = Notification.DEFAULT_LIGHTS;
        if (vibrate) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (sound) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelFor(vibrate, sound))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setContentIntent(open);
        manager.notify(id, builder.build());
    }

    /**
     * From Android 8 sound and vibration belong to the channel and cannot change once it exists,
     * so each combination of the two settings has its own channel.
     */
    private String channelFor(boolean vibrate, boolean sound) {
        String id = CHANNEL_PREFIX + (sound ? "_sound" : "") + (vibrate ? "_vibrate" : "");
        // The channel is created only when it does not exist yet, so its settings are fixed at
        // first use.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(vibrate);
            if (!sound) {
                // A channel keeps the default sound unless it is cleared here, so the sound-off
                // channels must null it.
                channel.setSound(null, null);
            }
            manager.createNotificationChannel(channel);
        }
        return id;
    }
}
