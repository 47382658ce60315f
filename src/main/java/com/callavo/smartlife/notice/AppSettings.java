package com.callavo.smartlife.notice;

import android.content.Context;
import android.content.SharedPreferences;

import com.callavo.smartlife.R;
import com.callavo.smartlife.database.DatabaseHelper;

import java.util.Locale;

/**
 * The app's settings. Every instance reads and writes the same SharedPreferences file, so a value
 * saved through one instance is seen at once by all the others, on any thread. String getters
 * return "" and int getters 0 for a value never saved.
 */
public class AppSettings {
    private static final String PREFS_NAME = "smartlife_settings";

    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_GATEWAY_MAC = "gateway_mac";          // W1M
    private static final String KEY_RETAIN_MAC = "retain_mac_address";   // W2M
    private static final String KEY_WAN_MAC = "wan_mac";                  // WM
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_PASSWORD = "user_password";
    private static final String KEY_USER_MAIL = "user_mail";
    private static final String KEY_REMEMBER_ACCOUNT = "remember_account";
    private static final String KEY_AUTO_LOGIN = "auto_login";
    private static final String KEY_LOGIN_STATE = "login_state";
    private static final String KEY_REMOVED = "is_removed";
    private static final String KEY_FIRST_LOGIN = "first_login";
    private static final String KEY_TEMPERATURE_UNIT = "temperature_unit";
    private static final String KEY_GATEWAY_VERSION = "gateway_version";
    private static final String KEY_FILE_PATH_PREFIX = "file_path_prefix";
    private static final String KEY_BROKER_URL = "broker_url";
    private static final String KEY_GATEWAY_HOST = "gateway_host";
    /**
     * On while a logged-in session wants notifications; NotificationHelper posts nothing
     * otherwise.
     */
    static final String KEY_NOTIFICATIONS = "notifications_enabled";

    private static final String DEFAULT_BROKER_URL = "tcp://mqtt.broker.example";
    private static final String DEFAULT_GATEWAY_HOST = "10.10.10.254";
    private static final String GATEWAY_SSID_PREFIX = "SmartLife_";

    /**
     * Values the gateway reports or that count its events. They belong to one gateway and are
     * dropped when another one is bound.
     */
    private static final String[] GATEWAY_KEYS = {"alert_status", "alarm_event_org",
            "alarm_event_upd", "modeupd_flag", KEY_GATEWAY_VERSION, KEY_RETAIN_MAC, KEY_WAN_MAC};

    /**
     * One-shot flags shared by the whole process. They are plain statics, so writing one through
     * any instance changes it for every reader.
     */
    public static volatile boolean isDemoMode = false;
    public static volatile boolean isOfflineMode = false;
    public static volatile boolean isTestMode = false;
    public static volatile boolean isDebugMode = false;

    private final Context context;
    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String read(String key) {
        return prefs.getString(key, "");
    }

    private void write(String key, String value) {
        prefs.edit().putString(key, value == null ? "" : value).apply();
    }

    public String getFcmToken() {
        return read(KEY_FCM_TOKEN);
    }

    public void setFcmToken(String token) {
        write(KEY_FCM_TOKEN, token);
    }

    public String getGatewayMac() {
        return read(KEY_GATEWAY_MAC);
    }

    public void setGatewayMac(String mac) {
        write(KEY_GATEWAY_MAC, mac);
    }

    public String getRetainMacAddress() {
        return read(KEY_RETAIN_MAC);
    }

    public void setRetainMacAddress(String mac) {
        write(KEY_RETAIN_MAC, mac);
    }

    public String getWanMac() {
        return read(KEY_WAN_MAC);
    }

    public void setWanMac(String mac) {
        write(KEY_WAN_MAC, mac);
    }

    // Gateway SSID = "SmartLife_" + last 4 hex digits of the WAN MAC, upper case, separators dropped (00:1a:2b:3c:4d:5e -> SmartLife_4D5E).
    public String getWanMacShortId() {
        String hex = getWanMac().replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
        return GATEWAY_SSID_PREFIX + (hex.length() > 4 ? hex.substring(hex.length() - 4) : hex);
    }

    public void saveUserAccount(String user, String password) {
        prefs.edit()
                .putString(KEY_USER_NAME, user == null ? "" : user)
                .putString(KEY_USER_PASSWORD, password == null ? "" : password)
                .apply();
    }

    public String getUserName() {
        return read(KEY_USER_NAME);
    }

    public String getUserPassword() {
        return read(KEY_USER_PASSWORD);
    }

    public String getUserMail() {
        return read(KEY_USER_MAIL);
    }

    public void setUserMail(String mail) {
        write(KEY_USER_MAIL, mail);
    }

    /**
     * The account name shown on the login page; "" when the user did not ask to remember it.
     */
    public String getRememberAccount() {
        return read(KEY_REMEMBER_ACCOUNT);
    }

    public void setRememberAccount(String account) {
        write(KEY_REMEMBER_ACCOUNT, account);
    }

    public boolean isAutoLogin() {
        return prefs.getBoolean(KEY_AUTO_LOGIN, false);
    }

    public void setAutoLogin(boolean autoLogin) {
        prefs.edit().putBoolean(KEY_AUTO_LOGIN, autoLogin).apply();
    }

    public void setLoggedIn() {
        prefs.edit().putBoolean(KEY_LOGIN_STATE, true).apply();
    }

    public boolean hasLoginState() {
        return prefs.getBoolean(KEY_LOGIN_STATE, false);
    }

    /**
     * Ends the session: the login state, the notification flag, the removal notice and the user's
     * name, password and mail are dropped. The token, the remembered account, auto-login and the
     * gateway (its MACs) stay, as do the user's preferences and the host settings.
     */
    public void logout() {
        prefs.edit()
                .remove(KEY_LOGIN_STATE)
                .remove(KEY_NOTIFICATIONS)
                .remove(KEY_REMOVED)
                .remove(KEY_USER_NAME)
                .remove(KEY_USER_PASSWORD)
                .remove(KEY_USER_MAIL)
                .apply();
    }

    /**
     * True once the account was taken off the gateway as a sub-account (the gateway's "RM"), until
     * logout.
     */
    public boolean isRemoved() {
        return prefs.getBoolean(KEY_REMOVED, false);
    }

    public void setRemoved() {
        prefs.edit().putBoolean(KEY_REMOVED, true).apply();
    }

    public boolean isFirstLogin() {
        return prefs.getBoolean(KEY_FIRST_LOGIN, false);
    }

    public void setFirstLogin(boolean firstLogin) {
        prefs.edit().putBoolean(KEY_FIRST_LOGIN, firstLogin).apply();
    }

    /**
     * The unit label itself (the celsius or fahrenheit string), celsius until the user picks one.
     */
    public String getTemperatureUnit() {
        return prefs.getString(KEY_TEMPERATURE_UNIT, context.getString(R.string.celsius));
    }

    public void setTemperatureUnit(String unit) {
        write(KEY_TEMPERATURE_UNIT, unit);
    }

    public String getGatewayVersion() {
        return read(KEY_GATEWAY_VERSION);
    }

    public void setGatewayVersion(String version) {
        write(KEY_GATEWAY_VERSION, version);
    }

    /**
     * The part of the camera's file URLs that is cut off to get the local file name.
     */
    public String getFilePathPrefix() {
        return read(KEY_FILE_PATH_PREFIX);
    }

    public void setFilePathPrefix(String prefix) {
        write(KEY_FILE_PATH_PREFIX, prefix);
    }

    public String getBrokerUrl() {
        return prefs.getString(KEY_BROKER_URL, DEFAULT_BROKER_URL);
    }

    public void setBrokerUrl(String url) {
        write(KEY_BROKER_URL, url);
    }

    /**
     * Host of the gateway's set-up socket, reached while the phone is on the gateway's own Wi-Fi.
     */
    public String getGatewayHost() {
        return prefs.getString(KEY_GATEWAY_HOST, DEFAULT_GATEWAY_HOST);
    }

    public void setGatewayHost(String host) {
        write(KEY_GATEWAY_HOST, host);
    }

    public String getString(String key) {
        return read(key);
    }

    public void saveString(String key, String value) {
        write(key, value);
    }

    /**
     * Same key space as getString and saveString.
     */
    public String getSetting(String key) {
        return read(key);
    }

    public void saveSetting(String key, String value) {
        write(key, value);
    }

    public void setSettingValue(String key, String value) {
        write(key, value);
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void saveInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * User switches such as is_vibration and is_sound; they are on until the user turns them off.
     */
    public boolean getBooleanSetting(String key) {
        return prefs.getBoolean(key, true);
    }

    public void setBooleanSetting(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Called when a gateway other than the stored one is bound: drops the values that belong to
     * the old gateway (security mode, event counters, version, its other MACs). The caller stores
     * the new gateway MAC afterwards.
     */
    public void initStores() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : GATEWAY_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Empties every table; the rows come back from the gateway.
     */
    public void clearDatabase() {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.clearDevice();
        db.clearProfile();
        db.clearControlLink();
        db.clearSettingLog();
        db.clearDeviceLog();
        db.clearGateway();
    }

    /**
     * Forgets the bound gateway's MACs and the login state.
     */
    public void clearGateway() {
        prefs.edit()
                .remove(KEY_GATEWAY_MAC)
                .remove(KEY_RETAIN_MAC)
                .remove(KEY_WAN_MAC)
                .remove(KEY_LOGIN_STATE)
                .apply();
    }

    /**
     * Turns notification delivery on (or off) for this session; logout turns it off again.
     * Vibration and sound follow is_vibration and is_sound.
     */
    public void syncNotificationFlags(boolean enabled) {
        prefs.edit().putBoolean(KEY_NOTIFICATIONS, enabled).apply();
    }
}
