/*
 * First page of gateway setup, offering a password change, a next step and other connection types.
 * Password change and next both call requestMode. requestMode sends an NC command with the gateway
 * MAC over a socket to the gateway host on port 7788. Only when the reply has S equal to 0 does it
 * open the page picked by mode and close this one. Other connection skips the request and opens
 * SettingInternetActivity directly.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.model.SocketClient;
import com.callavo.smartlife.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** 閘道器設定按鍵介面 */
public class StartGWSettingActivity extends BaseActivity {
    String tag = StartGWSettingActivity.class.getSimpleName();
    Context context;

    public static void launch(Context context) {
        openActivity(context, StartGWSettingActivity.class);
    }

    GWSettingViews views = new GWSettingViews();

    class GWSettingViews {
        Button changePasswordButton;   //密碼設定
        Button nextButton;             //下一步
        Button otherConnectButton;   //其他連線

        public void init(){
            findViews();
            setupViews();
            bindListeners();
        }

        public void findViews() {
            changePasswordButton = findViewById(R.id.change_password);
            nextButton = findViewById(R.id.next);
            otherConnectButton = findViewById(R.id.other_connect);
        }

        public void setupViews(){

        }

        public void bindListeners() {

            changePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike next, this path calls requestMode without showing the loading view
                    // first.
                    requestMode(1);
                }
            });

            otherConnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingInternetActivity.launch(context);
                    finish();
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLoading(context);
                    requestMode(0);
                }
            });
        }
    }

    /**
     * mode picks the page opened after a successful reply: 0 opens SettingInternetActivity and 1
     * opens SettingPwdActivity. The page finishes on success for any value, even one that opens
     * nothing.
     */
    private void requestMode(final int mode) {
        SocketClient socketClient = new SocketClient(new SocketClient.SocketCallback() {
            @Override
            public String buildRequest() throws JSONException {
                JSONObject pData = new JSONObject();
                pData.put("C", "NC");
                pData.put("M", DeviceModel.getInstance(context).getGatewayDevice().getMac_address());
                return "," + pData;
            }

            @Override
            public void onResponse(String response) throws JSONException {
                // Loading is dismissed before the status check, so the indicator is cleared
                // whether the reply reports success or not.
                dismissLoading();
                Logger.info(tag, "onSuccess resp:" + response);
                JSONObject jo = new JSONObject(response);
                // Any non-zero status keeps the user on this page with a connect-failure message.
                if (jo.getInt("S") == 0) {
                    if(mode == 0){
                        SettingInternetActivity.launch(context);
                    }else if(1 == mode){
                        SettingPwdActivity.launch(context);
                    }
                    finish();
                } else {
                    showMessageDialog("", getString(R.string.setting_gateway_connect_fail));
                }
            }

            @Override
            public void onError(Exception exception) {
                dismissLoading();
                Logger.debug("msg", "onFailed:" + exception);
                showMessageDialog("", getString(R.string.setting_gateway_connect_fail));
            }

        }, account.getGatewayHost(), "7788");
        socketClient.connect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithExitButton(R.layout.activity_gw_setting, getString(R.string.give_up_setting));
        initHeader(getString(R.string.setting_internet));
        disableBackPress();
        context = this;
        views.init();
    }
}
