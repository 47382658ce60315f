/*
 * Joins the phone to a gateway's own Wi-Fi network, named by account.getWanMacShortId, and moves
 * on to gateway setup once the phone is on it. onResume runs WifiConnectPanel.setup, which turns
 * Wi-Fi on if needed and builds a WifiConfiguration with that SSID and a pre-shared key. It then
 * starts a worker thread that waits for Wi-Fi, joins the network and hands off to
 * waitForConnection. That thread retries joining every second until the SSID matches, then polls
 * connectivity every 1.5 s. verifyConnection then checks the SSID once more and either opens
 * StartGWSettingActivity or starts another wait thread. The static connecting flag, cleared in
 * onPause, ends all these loops.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.TextView;

public class ConnectGatewayActivity extends BaseActivity {

    /**
     * Static flag read by every worker thread. onPause clears it so all wait and retry loops end;
     * onCreate and onResume set it.
     */
    static volatile boolean connecting = false;

    Context context;
    WifiConnectPanel panel = new WifiConnectPanel();
    /**
     * Set by the wait thread from the active network's isConnected. It is never reset here, so
     * once it is true a later waitForConnection pass skips the connectivity poll.
     */
    boolean connected = false;

    /**
     * Callable from worker threads: the text change is posted to the handler. Nothing happens if
     * the status view is not bound yet.
     */
    private void showStatus(final String msg) {
        if (panel != null && panel.statusText != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    panel.statusText.setText(msg);
                }
            });
        }
    }

    /**
     * addNetwork is called on every attempt. The returned id is enabled with disableOthers set to
     * true before reconnect is requested.
     */
    private void joinGatewayNetwork() {
        int networkId = panel.wifiManager.addNetwork(panel.wifiConfig);
        panel.wifiManager.enableNetwork(networkId, true);
        panel.wifiManager.reconnect();
    }

    private void waitForConnection() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Retry joining the gateway's Wi-Fi until the phone is on it
                while ((panel.wifiManager.getConnectionInfo().getSSID() == null
                        || panel.wifiManager.getConnectionInfo().getSSID().trim().indexOf(panel.ssid) < 0)
                        && connecting) {
                    try {
                        // One-second pause between join attempts. An InterruptedException is only
                        // printed and the loop continues.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    joinGatewayNetwork();
                }

                // Reached either when the SSID contains panel.ssid or when connecting was cleared,
                // and the status is shown in both cases. indexOf is used rather than equals
                // because getSSID usually returns the name wrapped in quotes.
                showStatus(getString(R.string.phone_gateway_connect));
                while (!connected && connecting) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    if (info != null) {
                        // A null active network leaves connected unchanged, and the loop polls
                        // again.
                        connected = info.isConnected();
                    }
                }
                // Runs on this same worker thread after both loops end. verifyConnection does
                // nothing if connecting was cleared.
                verifyConnection();
            }
        }).start();
    }

    /**
     * Runs on the worker thread. It waits 5 s for the link to settle, then checks the SSID again.
     * If the phone has left the gateway network, a fresh waitForConnection thread starts over.
     */
    private void verifyConnection() {
        if (connecting) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (panel.wifiManager.getConnectionInfo().getSSID().trim().indexOf(panel.ssid) < 0) {
                showStatus(getString(R.string.check_phone_side_gateway));
                waitForConnection();
            } else {
                showStatus(getString(R.string.connect_gateway_success));
                StartGWSettingActivity.launch(context);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so that every worker loop stops at its next check.
        connecting = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on each resume, since onPause cleared it. setup then starts a new worker
        // thread each time the screen resumes.
        connecting = true;
        showCancelableLoading(context);
        panel.setup();
        dismissLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithExitButton(R.layout.activity_connect_gateway, getString(R.string.give_up_setting));
        initTitleOnlyHeader(getString(R.string.setting_gateway));
        disableBackPress();
        connecting = true;
        context = this;
    }

    class WifiConnectPanel {
        WifiManager wifiManager;
        WifiConfiguration wifiConfig;
        TextView statusText;
        String ssid;

        public void setup() {
            bindViews();
            configureNetwork();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls once a second until Wi-Fi reports enabled or connecting is cleared.
                    // connectNetwork runs in either case.
                    while (!wifiManager.isWifiEnabled() && connecting) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    showStatus(getString(R.string.please_wait));
                    connectNetwork();
                }
            }).start();
        }

        public void bindViews() {
            ssid = account.getWanMacShortId();
            wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
            wifiConfig = new WifiConfiguration();
            statusText = (TextView) findViewById(R.id.connect_status);
        }

        public void configureNetwork() {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
                showStatus(getString(R.string.enabled_wifi));
            }
            // WifiConfiguration expects SSID and preSharedKey wrapped in double quotes when they
            // are a plain-text name and passphrase.
            wifiConfig.SSID = "\"" + this.ssid + "\"";
            wifiConfig.preSharedKey = "\"12345678\"";
        }

        public void connectNetwork() {
            joinGatewayNetwork();
            waitForConnection();
        }
    }
}
