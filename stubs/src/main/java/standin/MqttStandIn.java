/*
 * Stand-in base for the machines the app talks to over MQTT (the cloud server, the gateway, the
 * camera): none of them is part of this project. It connects a plain Paho client to the broker,
 * reads the app's messages (AES/CBC + Base64 with KeyConstants, or plain JSON) and answers them.
 */
package standin;

import com.callavo.smartlife.notice.KeyConstants;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class MqttStandIn implements MqttCallback {
    protected final MqttAsyncClient client;

    protected MqttStandIn(String brokerUrl, String... topics) throws MqttException {
        client = new MqttAsyncClient(brokerUrl, MqttAsyncClient.generateClientId(), new MemoryPersistence());
        client.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        client.connect(options).waitForCompletion();
        for (String topic : topics) {
            client.subscribe(topic, 0).waitForCompletion();
        }
    }

    /** Handles one request; topic is where it came from. */
    protected abstract void handle(String topic, JSONObject request) throws Exception;

    public void close() {
        try {
            client.disconnect().waitForCompletion();
            client.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /** Publishes the JSON text, encrypted as the app sends it (never empty, never retained). */
    public synchronized void send(String topic, JSONObject message) {
        try {
            client.publish(topic, encrypt(message.toString()), 0, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static byte[] encrypt(String text) throws Exception {
        return Base64.getEncoder().encode(cipher(Cipher.ENCRYPT_MODE)
                .doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(byte[] payload) throws Exception {
        String text = new String(payload, StandardCharsets.UTF_8);
        if (text.startsWith("{")) {
            return text;
        }
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(payload)),
                StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KeyConstants.firstKeyBytes, "AES"),
                new IvParameterSpec(KeyConstants.secondKeyBytes));
        return cipher;
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        if (message.getPayload().length == 0) {
            return;
        }
        try {
            handle(topic, new JSONObject(decrypt(message.getPayload())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        cause.printStackTrace();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
