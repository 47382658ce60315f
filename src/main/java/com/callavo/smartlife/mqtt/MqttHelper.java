/*
 * Keeps one process-wide MQTT client that publishes JSON commands to a gateway topic, a gateway
 * camera topic or a server topic, and routes incoming messages either to per-request listeners or
 * to device, profile and link storage. Every send path first checks the connected flag. When the
 * flag is false, connectMqtt or initMqtt builds a new client, subscribes to the app topic derived
 * from the push token, and replays the pending work from the connect success callback. Each
 * request method stores exactly one listener field, so a newer request of the same kind replaces
 * the older listener without notifying it. The status, info, publish and result listeners are
 * cleared after their first reply, while the log, alarm and camera-response listeners stay set.
 * init must have run, through getInstance on the main thread, before anything else, because prefs
 * and the timeout timer are created there.
 */
package com.callavo.smartlife.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.callavo.smartlife.NhrService;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.bean.Gateway;
import com.callavo.smartlife.database.DatabaseHelper;
import com.callavo.smartlife.model.ControlLinkStore;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.model.ProfileModel;
import com.callavo.smartlife.mqtt.MqttCallbacks.AlarmCallback;
import com.callavo.smartlife.mqtt.MqttCallbacks.InfoCallback;
import com.callavo.smartlife.mqtt.MqttCallbacks.LogCallback;
import com.callavo.smartlife.mqtt.MqttCallbacks.PublishCallback;
import com.callavo.smartlife.mqtt.MqttCallbacks.ResponseCallback;
import com.callavo.smartlife.mqtt.MqttCallbacks.ResultCallback;
import com.callavo.smartlife.mqtt.MqttCallbacks.StatusCallback;
import com.callavo.smartlife.notice.AppSettings;
import com.callavo.smartlife.notice.KeyConstants;
import com.callavo.smartlife.notice.NotificationHelper;
import com.callavo.smartlife.util.CryptoUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the Paho callback on each new client, so connectionLost, messageArrived and
 * deliveryComplete below run for whichever client is current.
 */
public class MqttHelper implements MqttCallback {
    /**
     * Set by getInstance. unregGateway resets it to null after tearing the client down, so the
     * next getInstance call builds a helper with fresh fields.
     */
    private static MqttHelper instance = null;

    private String tag = MqttHelper.class.getSimpleName();
    /**
     * Created once in init. sendWithCallback starts it, and messageArrived cancels it when a
     * matching server reply arrives.
     */
    private CountDownTimer publishTimeoutTimer;
    /**
     * Each listener field holds the listener of the latest request of its kind. A new request
     * overwrites it silently, and messageArrived decides per reply code whether to clear it.
     */
    private PublishCallback publishCallback;
    private InfoCallback infoCallback;
    private ResultCallback resultCallback;
    private LogCallback logCallback;
    private AlarmCallback alarmCallback;
    private StatusCallback statusCallback;
    private ResponseCallback responseCallback;

    /**
     * Replaced on every connect attempt and set to null by disconnectClient; a null client makes
     * sendToServer and regGateway open a new connection.
     */
    private MqttAndroidClient mqttClient;
    private Context context;
    /**
     * Set true by a connect success, by any arriving message and by delivery completion. Set false
     * by disconnectClient, by a failed server publish, and by isConnected when the client reports
     * it is down. The send methods read this cached flag rather than asking the client.
     */
    private boolean connected = false;
    /**
     * Push token, empty until refreshToken fills it. serverTopic and appTopic are built from it at
     * the same moment, so all three change together.
     */
    private String token = "";
    private String serverTopic = "";
    private String appTopic = "";
    /**
     * Per-gateway topics set by regGateway and unregGateway, and cleared to empty after
     * unregGateway tears the client down.
     */
    private String gatewayAppTopic = "";
    private String cameraTopic;
    /**
     * When true, gateway and camera payloads are AES-encrypted before publishing. Server payloads
     * are encrypted whatever this flag says.
     */
    boolean encrypted = true;
    AppSettings prefs;
    /**
     * timeoutMillis is the 20 000 ms deadline for a server reply, used to build
     * publishTimeoutTimer.
     */
    final int retryCount = 0, timeoutMillis = 20000;
    /**
     * Allows one automatic retry after a failed connect in connectMqtt and initMqtt. The retry,
     * the publish timeout, a reconnect failure and disconnectClient clear it; deliveryComplete
     * sets it again.
     */
    public boolean reconnectEnabled = true;

    private MqttHelper() {}

    /**
     * Double-checked creation that only builds the instance on the main thread; called from
     * another thread before the instance exists, it returns null. Only the first creating caller's
     * Context is kept, because init runs just once here.
     */
    public static MqttHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (MqttHelper.class) {
                if (instance == null && Looper.getMainLooper() == Looper.myLooper()) {
                    instance = new MqttHelper();
                    instance.init(context);
                }
            }
        }

        return instance;
    }

    /**
     * Builds clean-session options carrying the broker user name and password. If setting them
     * throws, it returns default options with no credentials.
     */
    private MqttConnectOptions buildConnectOptions() {
        MqttConnectOptions opt = new MqttConnectOptions();
        try {
            opt.setCleanSession(true);
            opt.setUserName("YOUR_MQTT_USERNAME");
            opt.setPassword("YOUR_MQTT_PASSWORD".toCharArray());
        } catch (Exception e) {
            e.printStackTrace();
            opt = new MqttConnectOptions();
        }

        return opt;
    }

    /**
     * Replaces any old client with a new one that has a random client id and in-memory
     * persistence. On success it subscribes to appTopic, then replays the message: toServer wins
     * over toCamera, and with both false the message goes through regGateway, which subscribes to
     * the gateway topics and then sends it. Example: sendToGateway while disconnected calls this
     * with (mac, cmd, false, false), so cmd reaches the gateway only after the subscription is
     * confirmed.
     */
    private void connectMqtt(final String mac, final String sendMessage, final boolean toServer, final boolean toCamera) {
        // Runs first so appTopic and serverTopic are filled before the subscription and the
        // replayed publish use them.
        refreshToken();
        releaseClient();
        mqttClient = new MqttAndroidClient(context, prefs.getBrokerUrl(), MqttClient.generateClientId(), new MemoryPersistence());
        try {
            mqttClient.connect(buildConnectOptions(), null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Log.d(tag, "init mqtt onSuccess");
                    connected = true;
                    try {
                        if (mqttClient != null) {
                            // Without this the new client would not deliver arrivals or connection
                            // loss to messageArrived and connectionLost.
                            mqttClient.setCallback(instance);
                            mqttClient.subscribe(appTopic, 0);
                            Log.d(tag, "重連:訂閱成功");

                            if (toServer) {
                                sendToServer(sendMessage);
                            } else if (toCamera) {
                                publishCamera(mac, sendMessage);
                            } else {
                                regGateway(mac, sendMessage);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    Log.d(tag, "init mqtt onFailure ... reconnect:" + reconnectEnabled);
                    if(reconnectEnabled){
                        reconnectEnabled = false;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        connectMqtt(mac, sendMessage, toServer, toCamera);
                    }
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same connect sequence as connectMqtt, but after subscribing it either registers the gateway
     * with no pending message or unregisters it. On failure it sleeps a second and falls back to
     * reconnect, which only resubscribes appTopic and does not repeat the register or unregister
     * step.
     */
    private void initMqtt(final String gatewayMac, final boolean register) {
        refreshToken();
        releaseClient();
        mqttClient = new MqttAndroidClient(context, prefs.getBrokerUrl(), MqttClient.generateClientId(), new MemoryPersistence());

        try {
            mqttClient.connect(buildConnectOptions(), null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    Log.d(tag, "initMqtt onSuccess");
                    connected = true;
                    try {
                        if (mqttClient != null) {
                            mqttClient.setCallback(instance);
                            mqttClient.subscribe(appTopic, 0);
                            Log.d(tag, "initMqtt重連-訂閱成功");

                            if (register) { // reg new gateway
                                regGateway(gatewayMac,"");
                            } else {
                                unregGateway(gatewayMac);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken token, Throwable throwable) {
                    Log.d(tag, "initMqtt onFailure ... reconnect:" + reconnectEnabled);
                    if(!reconnectEnabled){
                        return;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    reconnect();
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the device array to DeviceModel and reports the outcome once to the pending
     * resultCallback. Clearing the listener afterwards keeps a later save from firing it again.
     */
    private void syncDevices(final JSONArray jsonArray) {
        DeviceModel.getInstance(context).saveAllDevices(jsonArray, new DeviceModel.DeviceSaveCallback() {
            @Override
            public void onSaveSuccess() {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                    resultCallback = null;
                }
            }

            @Override
            public void onSaveFailure() {
                if (resultCallback != null) {
                    resultCallback.onFailure();
                    resultCallback = null;
                }
            }
        });
    }

    private void saveCameraDevice(JSONObject cameraObj) {
        DeviceModel.getInstance(context).saveCameraDevice(cameraObj);
    }

    /**
     * Same one-shot reporting as syncDevices, for the control-link store; the error text is
     * dropped because ResultCallback.onFailure takes no argument.
     */
    private void syncControlLinks(JSONArray jsonArray) {
        ControlLinkStore.getInstance(context).setAllControlLinks(jsonArray, new ControlLinkStore.LinkResultCallback() {
            @Override
            public void onSuccess() {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                    resultCallback = null;
                }
            }

            @Override
            public void onError(String error) {
                if (resultCallback != null) {
                    resultCallback.onFailure();
                    resultCallback = null;
                }
            }
        });
    }

    /**
     * Same one-shot reporting as syncDevices, for profiles.
     */
    private void syncProfiles(JSONArray jsonArray) {
        ProfileModel.getInstance(context).saveAllProfiles(jsonArray, new ProfileModel.ProfileSaveCallback() {
            @Override
            public void onSaveSuccess() {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                    resultCallback = null;
                }
            }

            @Override
            public void onSaveError(String error) {
                if (resultCallback != null) {
                    resultCallback.onFailure();
                    resultCallback = null;
                }
            }
        });
    }

    /**
     * Used after reconnect. It subscribes only appTopic, so the gateway and camera topics come
     * back only when regGateway runs again.
     */
    private void subscribeAll() {
        try {
            if (mqttClient != null) {
                mqttClient.setCallback(instance);
                mqttClient.subscribe(appTopic, 0);
                Log.d(tag, "訂閱成功");
            }
        } catch (Exception e) {
            Log.d(tag, "訂閱失敗：");
            e.printStackTrace();
        }
    }

    /** Lets go of the client before another takes its place. */
    private void releaseClient() {
        // Errors from unregister or disconnect are swallowed so a new client can still be created.
        // The field keeps the old client because each caller assigns a new one right after.
        if (mqttClient != null) {
            try {
                mqttClient.unregisterResources();
                mqttClient.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike releaseClient, this also clears connected and reconnectEnabled and sets mqttClient to
     * null, so the next send goes through a full reconnect. The finally block nulls the field even
     * when unregister or disconnect throws.
     */
    private void disconnectClient() {
        connected = false;
        reconnectEnabled = false;

        try {
            mqttClient.unregisterResources();
            mqttClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mqttClient = null;
        }
    }

    /**
     * Fetches the Firebase token only while the cached token is empty, and builds serverTopic and
     * appTopic from it at that point. The token is written to preferences only when it differs
     * from the stored one and is longer than 150 characters. Returns the cached token.
     */
    public String refreshToken() {
        String storedToken = prefs.getFcmToken();

        if (token == null || token.isEmpty()) {
            token = FirebaseInstanceId.getInstance().getToken();
            serverTopic = String.format("MPlace/G08_SRV/%s", token);
            appTopic = String.format("MPlace/G08_APP/%s", token);
        }

        Log.d(tag, "get token");

        if (token != null) {
            if (!storedToken.equals(token)) {
                if (token.length() > 150) {
                    prefs.setFcmToken(token);
                }
            }
        }
        return token;
    }

    /**
     * Rebuilds every topic from the stored token and the given mac before acting. With no client
     * it connects through initMqtt(mac, false), which calls back here once connected. Otherwise it
     * starts an asynchronous unsubscribe of the gateway app topic, then in finally disconnects,
     * drops the singleton and clears the gateway and camera topics, without waiting for the
     * unsubscribe result.
     */
    public void unregGateway(String mac) {
        Log.d(tag, "unRegGateway macAddress:" + mac);

        token = prefs.getFcmToken();
        serverTopic = String.format("MPlace/G08_SRV/%s", token);
        appTopic = String.format("MPlace/G08_APP/%s", token);
        gatewayAppTopic = String.format("MPlace/G08_APP/%s", mac);
        cameraTopic = String.format("MPlace/G08_APP_CAMERA/%s", mac);

        if (mqttClient == null) {
            initMqtt(mac, false);
            Log.d(tag, "不能取消訂閱client null-重新init & 訂閱->取消訂閱");
        } else {
            try {
                IMqttToken unsubToken = mqttClient.unsubscribe(gatewayAppTopic);
                unsubToken.setActionCallback(new IMqttActionListener() {
                    public void onSuccess(IMqttToken iMqttToken) {
                        Log.d(tag, "unRegGateway 取消訂閱成功");
                    }

                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        Log.d(tag, "取消訂閱失敗～～～unRegGateway onFailure:-取消訂閱結束");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                disconnectClient();
                // After this, getInstance builds a new helper with fresh state, and only when
                // called on the main thread.
                instance = null;
                gatewayAppTopic = "";
                cameraTopic = "";
            }
        }
    }

    /**
     * The status listener fires on the next SR reply from a gateway topic and is then cleared; the
     * command goes to the gateway mac saved in preferences.
     */
    public void requestStatus(String sendCmd, StatusCallback callback) {
        statusCallback = callback;

        String gwMac = prefs.getGatewayMac();
        sendToGateway(gwMac, sendCmd);
    }

    /**
     * Sends on the camera topic. The listener receives CAP, CAL, CAF, CAD and CAR replies and is
     * never cleared, so it also fires for later replies of those kinds.
     */
    public void requestResponse(String sendCmd, ResponseCallback callback) {
        responseCallback = callback;
        sendToCamera(sendCmd);
    }

    /**
     * The info listener fires once, on the next GI reply, and is then cleared.
     */
    public void requestInfo(String sendCmd, InfoCallback callback) {
        infoCallback = callback;

        String gwMac = prefs.getGatewayMac();
        sendToGateway(gwMac, sendCmd);
    }

    /**
     * The log listener fires on GL replies only while AppSettings.isDemoMode is true, and it stays
     * set afterwards.
     */
    public void requestLog(String sendCmd, LogCallback callback) {
        logCallback = callback;

        String gwMac = prefs.getGatewayMac();
        sendToGateway(gwMac, sendCmd);
    }

    /**
     * The alarm listener fires on every AN message and is not cleared.
     */
    public void requestAlarm(String sendCmd, AlarmCallback callback) {
        alarmCallback = callback;

        String gwMac = prefs.getGatewayMac();
        sendToGateway(gwMac, sendCmd);
    }

    /**
     * Starts the 20-second timer, then sends on the server topic. A reply whose topic contains the
     * stored push token cancels the timer and reports success when field S is "0"; any other S
     * value is passed on as the failure text. With no reply in time, the timer reports "-1". While
     * set, this listener also receives gateway and camera publish failures.
     */
    public void sendWithCallback(final String sendCmd, PublishCallback callback) {
        publishCallback = callback;

        publishTimeoutTimer.start();
        sendToServer(sendCmd);
    }

    /**
     * The result listener fires once, when a later AR, RT/LS or RT/PF message finishes saving to
     * storage.
     */
    public void requestResult(String sendCmd, ResultCallback callback) {
        resultCallback = callback;

        String gwMac = prefs.getGatewayMac();
        sendToGateway(gwMac, sendCmd);
    }

    /**
     * When disconnected, it hands the command to connectMqtt, which sends it after connecting by
     * way of regGateway. When connected, a non-empty mac first triggers regGateway with an empty
     * message, which subscribes without sending. The command is then published with QoS 0, not
     * retained, to MPlace/G08_GW/ plus the mac; for example, mac AABB publishes to
     * MPlace/G08_GW/AABB.
     */
    public void sendToGateway(String gwMac, String sendCmd) {
        Log.d(tag, "sendPublish toGateway:" + sendCmd);

        if (!connected) {
            connectMqtt(gwMac, sendCmd, false, false);
        } else {
            if (!gwMac.isEmpty()) {
                regGateway(gwMac, "");
            }

            try {
                MqttMessage message;
                if (encrypted) {
                    // The encrypted branch takes the UTF-8 bytes; the plain branch uses the
                    // platform default charset.
                    byte[] encryptedSendMessage = CryptoUtil.encryptAes(KeyConstants.secondKeyBytes,
                            KeyConstants.firstKeyBytes, sendCmd.getBytes("UTF-8"));
                    message = new MqttMessage(encryptedSendMessage);
                } else {
                    message = new MqttMessage(sendCmd.getBytes());
                }

                String topic = "MPlace/G08_GW/" + gwMac;
                message.setQos(0);
                message.setRetained(false);
                // The helper itself is passed as user context. A failure goes to any pending
                // publish listener without clearing it, so a running timeout can still report "-1"
                // later.
                mqttClient.publish(topic, message, this, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.d(tag, "Message published success");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        if (publishCallback != null) {
                            publishCallback.onPublishFailure("publish failure");
                        }
                        if (exception != null) {
                            Log.d(tag, "MqttHelper 62:連線失敗～～～Message published onFailure:");
                            exception.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                // An exception thrown while encrypting or starting the publish is reported to the
                // pending publish listener as "publish noAes failure".
                if (publishCallback != null) {
                    publishCallback.onPublishFailure("publish noAes failure");
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Always targets the gateway mac saved in preferences.
     */
    public void sendToCamera(String sendCmd) {
        String gwMac = prefs.getGatewayMac();
        publishCamera(gwMac, sendCmd);

    }

    /**
     * Mirrors sendToGateway but publishes to MPlace/G08_GW_CAMERA/ plus the mac. When
     * disconnected, it asks connectMqtt to replay through this method by passing toCamera true.
     */
    private void publishCamera(String gwMac, String sendCmd) {
        Log.d(tag, "sendPublish Camera:" + sendCmd);

        if (!connected) {
            connectMqtt(gwMac, sendCmd, false, true);
        } else {
            if (!gwMac.isEmpty()) {
                regGateway(gwMac, "");
            }

            try {
                MqttMessage message;
                if (encrypted) {
                    byte[] encryptedSendMessage = CryptoUtil.encryptAes(KeyConstants.secondKeyBytes,
                            KeyConstants.firstKeyBytes, sendCmd.getBytes("UTF-8"));
                    message = new MqttMessage(encryptedSendMessage);
                } else {
                    message = new MqttMessage(sendCmd.getBytes());
                }

                String topic = "MPlace/G08_GW_CAMERA/" + gwMac;
                message.setQos(0);
                message.setRetained(false);
                mqttClient.publish(topic, message, this, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.d(tag, "Message published success");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        if (publishCallback != null) {
                            publishCallback.onPublishFailure("publish failure");
                        }
                        if (exception != null) {
                            Log.d(tag, "MqttHelper 62:連線失敗～～～Message published onFailure:");
                            exception.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                if (publishCallback != null) {
                    publishCallback.onPublishFailure("publish noAes failure");
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while connected is true. Otherwise it rebuilds the client and, on success, only
     * resubscribes appTopic through subscribeAll. It never retries by itself, and a failure clears
     * reconnectEnabled.
     */
    void reconnect() {
        Log.d(tag, "init MqttModel mqttConnect:" + this.connected);
        if (!this.connected) {
            refreshToken();
            this.connected = false;
            releaseClient();
            mqttClient = new MqttAndroidClient(context, prefs.getBrokerUrl(), MqttClient.generateClientId(), new MemoryPersistence());

            try {
                mqttClient.connect(buildConnectOptions(), null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        Log.d(tag, "init mqtt onSuccess");
                        connected = true;
                        subscribeAll();
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        Log.d(tag, "init mqtt onFailure");
                        reconnectEnabled = false;
                        throwable.printStackTrace();
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before any other method, because context, prefs and the timer are set here;
     * getInstance calls it once when the instance is created. The timer is built only if absent.
     */
    public void init(Context context) {
        instance.context = context;
        this.prefs = new AppSettings(context);
        refreshToken();

        if (publishTimeoutTimer == null) {
            // Ticks every second, but only onFinish acts. On expiry it reports "-1" to a
            // still-pending publish listener, clears it, and disables the automatic connect retry.
            publishTimeoutTimer = new CountDownTimer(timeoutMillis, 1000) {
                public void onTick(long millisUntilFinished) {}

                public void onFinish() {
                    if (publishCallback != null) {
                        publishCallback.onPublishFailure("-1");
                        publishCallback = null;
                    }
                    reconnectEnabled = false;
                }
            };
        }
    }

    /**
     * Public entry for server commands; the payload is always encrypted, unlike the gateway path,
     * which checks the encrypted flag.
     */
    public void publishToServer(String command) {
        sendToServer(command);
    }

    /**
     * Publishes to serverTopic only when a client exists and connected is true. Otherwise
     * connectMqtt, with toServer true, connects and then calls back here. A publish exception
     * marks the helper disconnected so the next send reconnects, and no listener is told of it.
     */
    private void sendToServer(String message){
        Log.d(tag, "sendPublish toServer AES:" + message);

        if (mqttClient != null && this.connected) {
            try {
                byte[] encryptedSendMessage = CryptoUtil.encryptAes(KeyConstants.secondKeyBytes,
                        KeyConstants.firstKeyBytes, message.getBytes("UTF-8"));
                MqttMessage mqttMessage = new MqttMessage(encryptedSendMessage);
                mqttMessage.setQos(0);
                mqttMessage.setRetained(false);
                mqttClient.publish(serverTopic, mqttMessage);
            } catch (Exception e) {
                this.connected = false;
                e.printStackTrace();
            }
        } else {
            connectMqtt("", message, true, false);
        }
    }

    /**
     * Subscribes to the gateway app and camera topics at QoS 0 each. Once the broker confirms, it
     * sends message to the gateway if the message is non-empty. sendToGateway then calls back here
     * with an empty message, which ends the loop. With no live client, it goes through
     * initMqtt(mac, true), which after connecting calls back here with an empty message.
     */
    public void regGateway(final String gatewayMac, final String message) {
        Log.d(tag, "regGateway subscibe");

        if (mqttClient != null && this.connected) {
            gatewayAppTopic = String.format("MPlace/G08_APP/%s", gatewayMac);
            cameraTopic = String.format("MPlace/G08_APP_CAMERA/%s", gatewayMac);
            try {
                mqttClient.subscribe(new String[]{gatewayAppTopic, cameraTopic}, new int[]{0, 0} ).setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        Log.d(tag, "regGateway 訂閱G08成功");

                        if (!message.isEmpty()) {
                            sendToGateway(gatewayMac, message);
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        if (throwable != null) {
                            Log.d(tag, "訂閱G08失敗～～～regGateway onFailure:");
                            throwable.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            initMqtt(gatewayMac, true);
        }
    }

    public void publishToGateway(String sendCmd) {
        String gwMac = prefs.getGatewayMac();
        sendToGateway(gwMac, sendCmd);
    }

    /**
     * Refreshes the cached flag from the client itself, treating a missing client or an exception
     * as disconnected. Because the send methods read the flag directly, calling this first lets
     * them see a dropped connection.
     */
    public boolean isConnected(){
        if (mqttClient != null) {
            try {
                this.connected = mqttClient.isConnected();
            } catch (Exception e) {
                e.printStackTrace();
                this.connected = false;
            }
        } else {
            this.connected = false;
        }

        return this.connected;
    }

    /**
     * Tears the client down completely and disables the automatic retry; the next send sees
     * connected false and rebuilds the connection.
     */
    @Override
    public void connectionLost(Throwable throwable) {
        Log.d(this.tag, "mqtt connectionLost ...");
        disconnectClient();
    }

    @Override
    public void messageArrived(String topic, MqttMessage originalMessage) throws UnsupportedEncodingException, JSONException, MqttException {
        // Any arrival counts as proof of a live link, and the timestamp lets NhrService see when
        // the broker last delivered a message.
        this.connected = true;
        NhrService.lastCallbackTime = System.currentTimeMillis();

        // decode message
        String message = "";
        boolean isEncrypted = false;
        // Non-empty payloads that do not start with "{" are treated as Base64-encoded AES
        // ciphertext. If decoding or decryption throws, the raw bytes are read as UTF-8 text
        // instead. Only this branch answers the publish listener and checks the alive reply;
        // payloads that start with "{" skip both.
        if (originalMessage.getPayload().length > 0 && !originalMessage.toString().startsWith("{")) {
            try {
                byte[] payloadBytes = Base64.decode(originalMessage.getPayload(), Base64.DEFAULT);
                message = CryptoUtil.decryptAes(KeyConstants.secondKeyBytes,
                        KeyConstants.firstKeyBytes, payloadBytes);
            } catch (Exception ex) {
                ex.printStackTrace();
                message = new String(originalMessage.getPayload(), "UTF-8");
            }

            // If publish message is arrived.
            if (publishCallback != null && topic.contains(prefs.getFcmToken())) {
                // Reached only for a message on a topic that contains the stored token while a
                // publish listener is pending. S "0" means success and any other value is passed
                // on as the failure. The listener and the timeout are then cleared.
                JSONObject jsonObject = new JSONObject(message);
                String status = jsonObject.optString("S");
                // Success
                if ("0".equals(status)) {
                    publishCallback.onPublishSuccess(jsonObject);
                } else {
                    publishCallback.onPublishFailure(status);
                }

                publishCallback = null;

                if(publishTimeoutTimer != null) {
                    publishTimeoutTimer.cancel();
                }
            }

            // check app alive
            try {
                // A server message with T "alife" and S "1" broadcasts the checklife_logout
                // intent; parse errors here are logged and ignored.
                JSONObject jsonObject = new JSONObject(message);
                String type = jsonObject.optString("T", "");
                String status = jsonObject.optString("S");

                if ("alife".equals(type) && "1".equals(status)) {
                    Intent intent = new Intent("com.callavo.smartlife.checklife_logout");
                    context.sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            isEncrypted = true;
        } else {
            message = new String(originalMessage.getPayload(), "UTF-8");
        }

        Log.d(tag, "command dec:" + isEncrypted + " message:" + message);

        // A retained message is cleared on the broker by publishing an empty retained payload to
        // the same topic, and it is not dispatched.
        if (originalMessage.isRetained()) {
            Log.d(tag, "message.isRetained");
            mqttClient.publish(topic, new byte[0], 0, true);
        } else if (!message.isEmpty() && topic.contains(prefs.getGatewayMac())) {
            // Only non-empty messages on a topic that contains the stored gateway mac reach the
            // dispatch, so the gateway app topic and camera topic share one handler.
            Log.d(tag, "command topic:" + topic + " gatewayMac:" + prefs.getGatewayMac());

            try {
                JSONObject jsonObject = new JSONObject(message);

                // Dispatches on the command code in field C. Unknown codes are ignored. An
                // exception inside a branch is caught below and logged, and the rest of that
                // branch is skipped.
                switch (jsonObject.optString("C")) {
                    // Updates the stored device value first. For a type "90" device reporting I
                    // "0500", it notifies only when the alert state flips: V "3" or "11" sets the
                    // alert, and V "0" or "8" clears it. Example: V "3" while the alert is already
                    // true sends nothing, which keeps repeated reports from notifying twice.
                    case "RP":
                        DeviceModel deviceModel = DeviceModel.getInstance(context);
                        deviceModel.updateDeviceValue(jsonObject);

                        JSONObject rpJson = new JSONObject(message);
                        String macAddress = rpJson.optString("M");
                        Device device = deviceModel.getDeviceByMac(macAddress);

                        if(device != null && device.getDevice_type().equals("90") && jsonObject.optString("I").equals("0500")) {
                            if (jsonObject.optString("V").equals("3") || jsonObject.optString("V").equals("11")) {
                                Log.d("haha2", "device alert1 = "+ device.isAlert());
                                if (!device.isAlert()) {
                                    NotificationHelper.getInstance(context).onAlarmMessage(message);
                                    device.setAlert(true);
                                    deviceModel.updateDevice(device);
                                }
                            } else if (jsonObject.optString("V").equals("0") || jsonObject.optString("V").equals("8")) {
                                Log.d("haha2", "device alert2 = "+ device.isAlert());
                                if (device.isAlert()) {
                                    NotificationHelper.getInstance(context).onAlarmMessage(message);
                                    device.setAlert(false);
                                    deviceModel.updateDevice(device);
                                }
                            }
                        }

                        Log.d(tag, "Get RP :" + jsonObject.toString());

                        break;
                    // Saves field M under alert_status, then hands the whole reply to the status
                    // listener once.
                    case "SR":
                        JSONObject resultObj = new JSONObject(jsonObject.toString());
                        prefs.saveString("alert_status", resultObj.optString("M"));

                        Log.d(tag, "Get SR :" + jsonObject.toString());

                        if (statusCallback != null) {
                            statusCallback.onStatus(jsonObject.toString());
                            statusCallback = null;
                        }
                        break;
                    case "GI":
                        if (infoCallback != null) {
                            infoCallback.onInfo(jsonObject.toString());
                            infoCallback = null;
                        }

                        break;
                    // Acts only in demo mode. When B is "RP", it copies alarm_event_upd into
                    // alarm_event_org so the two counters agree. getString throws if B is missing,
                    // and the outer catch absorbs that.
                    case "GL":
                        if (AppSettings.isDemoMode && logCallback != null) {
                            Log.d(tag, "Get getLogCallback -->" + jsonObject.toString());
                            logCallback.onLog(jsonObject.toString());

                            if (jsonObject.getString("B").equals("RP")) {
                                int orgEvent = prefs.getInt("alarm_event_org");
                                int updEvent = prefs.getInt("alarm_event_upd");

                                if (orgEvent != updEvent) {
                                    prefs.saveInt("alarm_event_org", updEvent);
                                }
                            }
                        } else if (AppSettings.isDemoMode && logCallback == null) {
                            Log.d(tag, "Get GL not in suspect");
                        }
                        break;
                    // Echoes the message back to the gateway. When logged in, it notifies unless
                    // the device is known and of type "90". It then switches to offline mode and
                    // marks a known device that is not type "90" as alerted, unless T is 1.
                    case "PN":
                        Log.d(tag, "Get PN -->" + message);
                        sendToGateway(this.prefs.getGatewayMac(), message);

                        JSONObject pnJson = new JSONObject(message);
                        String macAddress1 = pnJson.optString("M");
                        DeviceModel deviceModel1 = DeviceModel.getInstance(context);
                        Device device1 = deviceModel1.getDeviceByMac(macAddress1);

                        if (prefs.hasLoginState()) {
                            if (device1 == null || !device1.getDevice_type().equals("90")) {
                                NotificationHelper.getInstance(context).onAlarmMessage(message);
                            }
                        }

                        AppSettings.isOfflineMode = true;
                        if (device1 != null) {
                            String deviceMac = device1.getMac_address();
                            if (deviceMac != null) {
                                int T = pnJson.optInt("T");
                                if (1 != T) {
                                    if(!device1.getDevice_type().equals("90")) {
                                        device1.setAlert(true);
                                        deviceModel1.updateDevice(device1);
                                    }
                                }
                            }
                        }

                        // get(0) throws when no gateway is stored, and the outer catch absorbs
                        // that after the steps above have run.
                        List<Gateway> foundGateways = DatabaseHelper.getInstance(context).getDao(Gateway.class).queryForAll();
                        Gateway gateway = foundGateways.get(0);
                        gateway.isMaster();

                        break;
                    // Forwards the alarm to the alarm listener and switches the app to offline
                    // mode.
                    case "AN":
                        if(alarmCallback != null) {
                            alarmCallback.onAlarm(jsonObject.toString());
                        }
                        AppSettings.isOfflineMode = true;
                        break;
                    case "AR":
                        syncDevices(jsonObject.getJSONArray("A"));
                        JSONObject alarmChangedObj = new JSONObject();
                        alarmChangedObj.put("C", "CAP");

                        int totalCount = jsonObject.getInt("I");
                        prefs.saveInt("alarm_event_upd", totalCount);

                        Log.d(tag, "============ Alarm index ============ " + totalCount);
                        break;
                    case "RT":
                        // B selects the payload: LS syncs control links from array A, PF syncs
                        // profiles from array L, and other values are ignored.
                        String type = jsonObject.getString("B");
                        switch (type) {
                            case "LS":
                                syncControlLinks(jsonObject.getJSONArray("A"));
                                break;
                            case "PF":
                                syncProfiles(jsonObject.getJSONArray("L"));
                                break;
                        }
                        break;
                    case "RM":
                        // Marks this account as removed when AC equals the stored user name.
                        if (prefs.getUserName().equals(jsonObject.optString("AC"))) {
                            prefs.setRemoved();
                        }
                        break;
                    case "CAP":
                        // Stores the camera device before forwarding the raw text. CAL, CAD and
                        // CAR only forward the raw text to the response listener.
                        saveCameraDevice(jsonObject);

                        if(responseCallback != null) {
                            responseCallback.onResponse(message);
                        }
                        break;
                    case "CAL":
                        if(responseCallback != null) {
                            responseCallback.onResponse(message);
                        }
                        break;
                    case "CAF":
                        // Forwards only the F file array as text, and only when S is 0.
                        if (0 == jsonObject.optInt("S")) {
                            if (responseCallback != null) {
                                JSONArray files = jsonObject.optJSONArray("F");
                                responseCallback.onResponse(files.toString());
                            }
                        }
                        break;
                    case "CAD":
                        if(responseCallback != null) {
                            responseCallback.onResponse(message);
                        }
                        break;
                    case "CAR":
                        if(responseCallback != null) {
                            responseCallback.onResponse(message);
                        }
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Paho calls this after a publish completes. It re-enables the one-shot automatic retry used
     * by connectMqtt and initMqtt.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        Log.d(this.tag, "mqtt publish deliveryComplete");
        this.connected = true;
        reconnectEnabled = true;
    }

    /**
     * Publishes an alive check to the server topic with the current token and user name. A reply
     * with T "alife" and S "1" is handled in messageArrived by broadcasting the logout intent.
     */
    public void sendAlife () {
        Log.d(tag, "============ send alife ============");

        try {
            JSONObject alifeJsonObject = new JSONObject();
            alifeJsonObject.put("T", "alife");
            alifeJsonObject.put("K", this.token);
            alifeJsonObject.put("A", prefs.getUserName());
            alifeJsonObject.put("D", "A");

            publishToServer(alifeJsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
