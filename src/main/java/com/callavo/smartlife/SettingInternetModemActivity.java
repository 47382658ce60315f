/*
 * Lets the user pick how a wired gateway connection gets its address. DHCP needs no further input,
 * so that choice builds the settings directly and hands them to SettingGatewayInternetActivity.
 * Static IP and PPPoE open their own entry screens, and re-select returns to
 * SettingInternetActivity. Each choice finishes this screen after launching the next one.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingInternetModemActivity extends BaseActivity {
    Context context;
    ModemViews views = new ModemViews();

    public static void launch(Context context) {
        openActivity(context, SettingInternetModemActivity.class);
    }

    /**
     * Sets Net_Mode to DHCP and every other field to an empty string, because
     * SettingGatewayInternetActivity copies these keys into its request. That screen sets C and
     * the MAC itself, so the C entry here is not read there.
     */
    private void openDhcpSetting() {
        JSONObject json = new JSONObject();
        try {
            json.put("C", "SE");
            json.put("Net_Mode", "DHCP");
            json.put("WAN_IP", "");
            json.put("Gateway", "");
            json.put("MASK", "");
            json.put("DNS1", "");
            json.put("DNS2", "");
            json.put("PPPOE_Name", "");
            json.put("PPPOE_Password", "");
            json.put("Wifi_Mode", "");
            json.put("Encryp", "");
            json.put("SSID", "");
            json.put("Wifi_Password", "");
            json.put("Channel", "");
            // launch stores the object in a static field, so it is in place before the next
            // activity sends it.
            SettingGatewayInternetActivity.launch(context, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithExitButton(R.layout.activity_setting_internet_modem, getString(R.string.give_up_setting));
        initTitleOnlyHeader(getString(R.string.setting_internet));
        context = this;
        views.setup();
    }

    class ModemViews {
        Button dhcpButton;
        Button staticIpButton;
        Button pppoeButton;
        Button reSelectButton;

        public void setup() {
            findViews();
            bindData();
            bindListeners();
        }

        public void findViews() {
            dhcpButton = (Button) findViewById(R.id.dhcp);
            staticIpButton = (Button) findViewById(R.id.static_ip);
            pppoeButton = (Button) findViewById(R.id.pppoe);
            reSelectButton = (Button) findViewById(R.id.re_select);
        }

        public void bindData() {
        }

        public void bindListeners() {
            dhcpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDhcpSetting();
                    // Finishing right after the launch keeps this screen out of the back stack.
                    finish();
                }
            });

            staticIpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingInternetStaticIPActivity.launch(context);
                    finish();
                }
            });

            pppoeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingInternetPPPoEActivity.launch(context);
                    finish();
                }
            });

            reSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a new SettingInternetActivity, whose onCreate makes it the instance
                    // that later screens close.
                    SettingInternetActivity.launch(context);
                    finish();
                }
            });
        }
    }
}
