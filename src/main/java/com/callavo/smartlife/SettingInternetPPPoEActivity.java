/*
 * Collects a PPPoE account and password and packs them into the gateway network-settings request
 * that SettingGatewayInternetActivity is launched with. onCreate builds the page with an exit
 * button and the back key disabled, and stores the activity as context. It then lets the
 * PPPoEViews holder find the widgets and bind two buttons. Confirm runs openPppoeSetting and
 * closes the page; re-select returns to SettingInternetModemActivity.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

/** 網路設定，PPPoE*/
public class SettingInternetPPPoEActivity extends BaseActivity {
    Context context;

    public static void launch(Context context) {
        openActivity(context, SettingInternetPPPoEActivity.class);
    }

    PPPoEViews views = new PPPoEViews();

    /**
     * Holds this page's widgets. init must run after the layout is set, since findViews looks them
     * up in the content view and bindListeners dereferences the buttons it found.
     */
    class PPPoEViews {
        Button confirmButton;   //確認
        Button reSelectButton;  //重新選擇
        EditText accountInput;  //帳號
        EditText passwordInput; //密碼

        public void init() {
            findViews();
            setupViews();
            bindListeners();
        }

        public void findViews() {
            confirmButton = findViewById(R.id.confirm);
            reSelectButton = findViewById(R.id.re_select);
            accountInput = findViewById(R.id.account);
            passwordInput = findViewById(R.id.password);
        }

        public void setupViews() {

        }

        public void bindListeners() {

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPppoeSetting();
                    // The page closes as soon as the request is handed to launch, without
                    // waiting for any reply here.
                    finish();
                }
            });

            reSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // context is this activity, set in onCreate before the listeners are bound, so
                    // it is not null when either button is clicked.
                    SettingInternetModemActivity.launch(context);
                    finish();
                }
            });

        }
    }

    /**
     * 調整網路設定
     */
    private void openPppoeSetting() {
        // Every key of the request is written even when unused: the static-IP fields and all Wi-Fi
        // fields go as empty strings, so only C, Net_Mode, PPPOE_Name and PPPOE_Password carry
        // values. Account and password are sent as typed, with no trimming or length check, so
        // empty inputs become empty strings.
        JSONObject pData = new JSONObject();
        try {
            pData.put("C", "SE");
            pData.put("Net_Mode", "PPP");
            pData.put("WAN_IP", "");
            pData.put("Gateway", "");
            pData.put("MASK", "");
            pData.put("DNS1", "");
            pData.put("DNS2", "");
            pData.put("PPPOE_Name", views.accountInput.getText().toString());
            pData.put("PPPOE_Password", views.passwordInput.getText().toString());

            pData.put("Wifi_Mode", "");
            pData.put("Encryp", "");
            pData.put("SSID", "");
            pData.put("Wifi_Password", "");
            pData.put("Channel", "");
            SettingGatewayInternetActivity.launch(context, pData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithExitButton(R.layout.activity_setting_internet_pppoe, getString(R.string.give_up_setting));
        initHeader(getString(R.string.setting_internet));
        disableBackPress();
        context = this;
        views.init();
    }
}
