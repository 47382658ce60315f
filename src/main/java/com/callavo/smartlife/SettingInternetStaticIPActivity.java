/*
 * Collects static addressing values (IP, subnet mask, gateway and two DNS servers) and sends them
 * as a gateway network-settings request through SettingGatewayInternetActivity. onCreate builds
 * the page with an exit button and the back key disabled. StaticIPViews then finds the seven
 * widgets and binds confirm and re-select. Confirm builds the request and closes this page at
 * once; re-select reopens SettingInternetModemActivity.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

/** 網路設定，固定IP*/
public class SettingInternetStaticIPActivity extends BaseActivity {
    Context context;

    public static void launch(Context context) {
        openActivity(context, SettingInternetStaticIPActivity.class);
    }

    StaticIPViews views = new StaticIPViews();

    /**
     * Widget holder. Its init has to run after setContentWithExitButton because findViews searches
     * the layout set there.
     */
    class StaticIPViews {
        Button confirmButton;   //確認
        Button reSelectButton;  //重新選擇
        EditText ipAddress;     //IP詞址
        EditText subnetMask;    //子網路遮罩
        EditText gateway;       //預設通訊閘
        EditText dns;           //DNS
        EditText dns2;          //DNS2

        public void init(){
            findViews();
            setupViews();
            bindListeners();
        }

        public void findViews() {
            confirmButton = findViewById(R.id.confirm);
            reSelectButton = findViewById(R.id.re_select);
            ipAddress = findViewById(R.id.ip_address);
            subnetMask = findViewById(R.id.subnet_mask);
            gateway = findViewById(R.id.gateway);
            dns = findViewById(R.id.dns);
            dns2 = findViewById(R.id.dns2);
        }

        public void setupViews(){

        }

        public void bindListeners() {

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The request is already handed to the next page inside openStaticIpSetting,
                    // so finishing here only removes this form.
                    openStaticIpSetting();
                    finish();
                }
            });

            reSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingInternetModemActivity.launch(context);
                    finish();
                }
            });

        }
    }

    /**
     * 調整網路設定
     */
    private void openStaticIpSetting(){
        // The request keeps the same key set as the PPPoE page but with Net_Mode STAT; the PPPoE
        // and Wi-Fi keys are sent empty. Address fields are copied as typed, with no format check.
        JSONObject pData = new JSONObject();
        try {
            pData.put("C", "SE");
            pData.put("Net_Mode", "STAT");
            pData.put("WAN_IP", views.ipAddress.getText().toString());
            pData.put("Gateway", views.gateway.getText().toString());
            pData.put("MASK", views.subnetMask.getText().toString());
            pData.put("DNS1", views.dns.getText().toString());
            // Only DNS2 has a fallback: an empty field (length 0) is replaced by the fixed
            // address, while a typed value is kept. DNS1 and the other address fields may still be
            // sent empty.
            String dns2 = views.dns2.getText().toString();
            pData.put("DNS2", (dns2.length() < 1?"8.8.8.8":dns2));
            pData.put("PPPOE_Name", "");
            pData.put("PPPOE_Password", "");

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
        setContentWithExitButton(R.layout.activity_setting_internet_static_ip, getString(R.string.give_up_setting));
        initTitleOnlyHeader(getString(R.string.setting_internet));
        disableBackPress();
        context = this;
        views.init();
    }

}
