/*
 * Groups the listener interfaces that MqttHelper stores, one per request kind, and fires when a
 * reply or publish outcome arrives. Publish success gets the parsed JSONObject; the other
 * listeners get a string or nothing.
 */
package com.callavo.smartlife.mqtt;

import org.json.JSONObject;

/**
 * Mqtt callbacks
 */

public class MqttCallbacks {
    public interface PublishCallback {
        void onPublishSuccess(JSONObject resultObj);

        void onPublishFailure(String error);
    }

    public interface StatusCallback {
        void onStatus(String status);
    }

    public interface ResponseCallback {
        void onResponse(String response);
    }

    public interface AlarmCallback {
        void onAlarm(String resultObj);
    }

    public interface LogCallback {
        void onLog(String logs);
    }

    public interface InfoCallback {
        void onInfo(String info);
    }

    public interface ResultCallback {
        void onSuccess();
        void onFailure();
    }
}
