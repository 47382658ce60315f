/*
 * Sends the chosen network settings to the gateway over a socket, then waits for the gateway to
 * come back online through MQTT. launch stores the settings in a static field before opening the
 * screen, and onCreate starts a 90-second timeout and sends them. A reply with S equal to 0 starts
 * a 65-second wait, after which checkGatewayOnline keeps asking over MQTT until a request succeeds
 * or the activity is destroyed. Success marks the account logged in and closes both this screen
 * and SettingInternetActivity.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.callavo.smartlife.dialog.NoticeDialog;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.model.SocketClient;
import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingGatewayInternetActivity extends BaseActivity {
    /**
     * Set by launch and read by buildRequest; it must be set before onCreate runs sendSettings.
     */
    static JSONObject gatewayInfo;
    String tag = SettingGatewayInternetActivity.class.getSimpleName();
    Context context;
    GatewayInternetViews views = new GatewayInternetViews();
    /**
     * Limit for the whole connect flow: after 90 000 ms the status shows failure and the back
     * button appears.
     */
    final int connectTimeoutMs = 90000;
    /**
     * Delay after the gateway accepts the settings and before the first online check.
     */
    final int rebootWaitMs = 65000;
    /**
     * Cleared in onDestroy, which stops the MQTT retry loop in checkGatewayOnline.
     */
    boolean active = true;

    public static void launch(Context context, JSONObject info) {
        gatewayInfo = info;
        openActivity(context, SettingGatewayInternetActivity.class);
    }

    private void sendSettings() {
        // Connects to the gateway host on port 7788; the exchange starts when connect is called
        // below.
        final SocketClient client = new SocketClient(new SocketClient.SocketCallback() {
            @Override
            public String buildRequest() throws JSONException {
                JSONObject json = new JSONObject();
                json.put("C", "SE");
                // The gateway's MAC comes from DeviceModel, while each network field is copied
                // from gatewayInfo, with missing keys sent as empty strings; any C key in
                // gatewayInfo is not used.
                json.put("M", DeviceModel.getInstance(context).getGatewayDevice().getMac_address());

                json.put("Net_Mode", gatewayInfo.optString("Net_Mode", ""));
                json.put("WAN_IP", gatewayInfo.optString("WAN_IP", ""));
                json.put("Gateway", gatewayInfo.optString("Gateway", ""));
                json.put("MASK", gatewayInfo.optString("MASK", ""));
                json.put("DNS1", gatewayInfo.optString("DNS1", ""));
                json.put("DNS2", gatewayInfo.optString("DNS2", ""));
                json.put("PPPOE_Name", gatewayInfo.optString("PPPOE_Name", ""));
                json.put("PPPOE_Password", gatewayInfo.optString("PPPOE_Password", ""));
                json.put("Wifi_Mode", gatewayInfo.optString("Wifi_Mode", ""));
                json.put("Encryp", gatewayInfo.optString("Encryp", ""));
                json.put("SSID", gatewayInfo.optString("SSID", ""));
                json.put("Wifi_Password", gatewayInfo.optString("Wifi_Password", ""));
                json.put("Channel", gatewayInfo.optString("Channel", ""));

                // Passwords are masked before logging
                JSONObject logged = new JSONObject(json.toString());
                logged.put("PPPOE_Password", "***");
                logged.put("Wifi_Password", "***");
                Logger.debug("msg", "pData>>:" + logged);
                // The request text is the JSON preceded by a comma.
                return "," + json;
            }

            @Override
            public void onError(final Exception ex) {
                dismissLoading();
                new NoticeDialog(context, "", getString(R.string.setting_gateway_connect_fail), new NoticeDialog.NoticeListener() {
                    @Override
                    public void onDismiss() {
                        // Closing the dialog ends the whole setup chain: first
                        // SettingInternetActivity if it is still open, then this screen.
                        if (SettingInternetActivity.instance != null) SettingInternetActivity.instance.finish();
                        finish();
                    }
                }).show();

                Logger.debug("msg", "onFailed:" + ex);
            }

            @Override
            public void onResponse(String resp) throws JSONException {
                Logger.info(tag, "onSuccess resp:" + resp);

                final JSONObject json = new JSONObject(resp);
                // getInt throws if S is missing or not a number, and the exception propagates out
                // of this method.
                final int state = json.getInt("S");

                // Only S equal to 0 counts as accepted; any other value shows the failure notice
                // and schedules no online check.
                if (state == 0) {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            checkGatewayOnline();
                        }
                    }, rebootWaitMs);
                } else {
                    showMessageDialog("", getString(R.string.setting_gateway_connect_fail));
                }
            }
        }, account.getGatewayHost(), "7788");
        client.connect();
    }

    /**
     * Sends an AR request and calls itself again from onFailure, so it repeats until a request
     * succeeds or active becomes false. The active check also makes the delayed calls from the
     * post-send timer and the timeout do nothing after onDestroy.
     */
    private void checkGatewayOnline() {
        Logger.info(tag, "connectMQTT");
        if (active) {
            try {
                JSONObject json = new JSONObject();
                json.put("C", "AR");
                NhrApp.getDataStore().requestResult(json.toString(), new MqttCallbacks.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        Logger.debug("msg", "確定連上網路囉");
                        try {
                            // instance is null once that screen has finished; the catch lets this
                            // path go on to finish this screen.
                            SettingInternetActivity.instance.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Stops the service, then marks the account logged in, clears the
                        // first-login flag and sets the notification flags before closing.
                        NhrService.stopService(context);
                        account.setLoggedIn();
                        account.setFirstLogin(false);
                        account.syncNotificationFlags(true);
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        checkGatewayOnline();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithExitButton(R.layout.activity_setting_gateway_internet, getString(R.string.back));
        initTitleOnlyHeader(getString(R.string.gateway_setting)); 
        context = this;
        views.setup();
        sendSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The service is stopped on any exit, not only after a successful online check.
        if (NhrService.serviceRunning) {
            NhrService.stopService(context);
        }

        active = false;
        // Cancels the 90-second timeout; the timer started after a successful send is not held
        // here, so active is what stops its check.
        views.timeout.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The back button stays hidden until the timeout fires, and then it closes this screen and
     * SettingInternetActivity.
     */
    class GatewayInternetViews {
        TextView connectStatus;
        Button backButton;
        Timer timeout = new Timer();

        public void setup() {
            findViews();
            hideBackButton();
            scheduleTimeout();
        }

        public void findViews() {
            connectStatus = (TextView) findViewById(R.id.connect_status);
            backButton = (Button) findViewById(R.id.back_btn);
        }

        public void hideBackButton() {
            backButton.setVisibility(View.GONE);
        }

        public void scheduleTimeout() {
            timeout.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread posts to the handler before touching views, and the timeout
                    // also starts one more online check.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkGatewayOnline();
                            connectStatus.setText(getString(R.string.connect_failed));
                            backButton.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, connectTimeoutMs);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SettingInternetActivity.instance.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                }
            });
        }
    }
}
