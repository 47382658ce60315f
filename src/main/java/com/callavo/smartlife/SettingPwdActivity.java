/*
 * Lets the user set a new Wi-Fi password on the gateway. Confirm first runs validatePassword, and
 * any error it returns is shown in a NoticeDialog. An empty result opens a PasswordDialog, where
 * the account password must match the stored one before sendPassword runs. sendPassword opens a
 * socket to the gateway host on port 7788 with a WK request carrying the gateway MAC and the new
 * key. Status S of 0 shows a success notice whose dismissal finishes the page; any other status or
 * an error shows a connect-failure message.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.callavo.smartlife.dialog.NoticeDialog;
import com.callavo.smartlife.dialog.PasswordDialog;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.model.SocketClient;
import com.callavo.smartlife.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**  閘道器設定WiFi密碼 */
public class SettingPwdActivity extends BaseActivity {
    String tag = SettingPwdActivity.class.getSimpleName();
    Context context;

    public static void launch(Context context) {
        openActivity(context, SettingPwdActivity.class);
    }

    PwdViews views = new PwdViews();

    class PwdViews {
        Button confirmButton;   //確認
        EditText inputPwd;      //密碼
        EditText inputPwdConfirm;   //密碼確認

        public void init(){
            findViews();
            setupViews();
            bindListeners();
        }

        public void findViews() {
            confirmButton = findViewById(R.id.confirm);
            inputPwd = findViewById(R.id.input_pwd);
            inputPwdConfirm = findViewById(R.id.input_pwd_confirm);
        }

        public void setupViews(){

        }

        public void bindListeners() {

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The password is read again here after validation. Only an empty result
                    // reaches the dialog, and the fields are cleared only on the mismatch path, so
                    // the text passed on is the checked one.
                    String result = validatePassword();
                    if(result.isEmpty()) {
                        showPasswordDialog(views.inputPwd.getText().toString());
                    }else{
                        new NoticeDialog(context, result).show();
                    }
                }
            });

        }
    }

    /**
     * 檢查密碼輸入，回傳錯誤訊息（無誤則為空字串）
     */
    private String validatePassword() {
        // Checks run in order and a later failure overwrites an earlier message, so the mismatch
        // message wins. Example: "abc" and "abd" are both too short and differ, so the mismatch
        // text is returned and both fields are cleared. "abcdefgh" typed twice returns the empty
        // string.
        String msg = "";

        String pwd = views.inputPwd.getText().toString();
        String confirmPwd = views.inputPwdConfirm.getText().toString();

        if (8 > pwd.length()) {
            msg = getString(R.string.setting_gateway_pwd_length);
        }

        // Only a mismatch clears the inputs; a password that is merely too short is left in place
        // for editing.
        if (!pwd.equals(confirmPwd)) {
            msg = getString(R.string.setting_gateway_pwd_confirm_fail);
            views.inputPwd.setText("");
            views.inputPwdConfirm.setText("");
        }
        return msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithExitButton(R.layout.activity_setting_gateway_pwd, getString(R.string.give_up_setting));
        initTitleOnlyHeader(getString(R.string.setting_gateway_pwd_page));
        context = this;
        views.init();
    }

    private void sendPassword(final String password) {
        SocketClient socketClient = new SocketClient(new SocketClient.SocketCallback() {
            @Override
            public String buildRequest() throws JSONException {
                JSONObject pData = new JSONObject();
                pData.put("C", "WK");
                pData.put("M", DeviceModel.getInstance(context).getGatewayDevice().getMac_address());
                pData.put("K", password);
                Logger.debug("msg", "pData>>: WK request built");
                // The request string is a leading comma followed by the JSON text, the same shape
                // StartGWSettingActivity sends for its command.
                return "," + pData;
            }

            @Override
            public void onResponse(String response) throws JSONException {
                Logger.info(tag, "onSuccess resp:" + response);
                JSONObject jo = new JSONObject(response);
                if (jo.getInt("S") == 0) {
                    new NoticeDialog(context, "", getString(R.string.setting_gateway_pwd_success), new NoticeDialog.NoticeListener() {
                        @Override
                        public void onDismiss() {
                            finish();
                        }
                    }).show();
                } else {
                    showMessageDialog("", getString(R.string.setting_gateway_connect_fail));
                }
                dismissLoading();
            }

            @Override
            public void onError(Exception exception) {
                dismissLoading();
                showMessageDialog("", getString(R.string.setting_gateway_connect_fail));
            }
        }, account.getGatewayHost(), "7788");
        socketClient.runRequest(true);
    }

    /** 顯示帳號密碼輸入窗 */
    private void showPasswordDialog(final String password) {
        new PasswordDialog(context, new PasswordDialog.PasswordListener() {
            @Override
            public void onCancel() {
                // Cancelling the account-password prompt abandons the change and closes the page.
                finish();
            }

            @Override
            public void onDismiss() {

            }

            @Override
            public void onConfirm(String accountPassword) {
                Logger.info(tag,"get new Wifi pwd, checking dialog account Password");
                // The new Wi-Fi password is sent only when the typed account password equals the
                // one held in account. A mismatch shows an error and sends nothing.
                if(accountPassword.equals(account.getUserPassword())){
                    showCancelableLoading(context);
                    sendPassword(password);
                } else {
                    showMessageDialog("", "密碼輸入錯誤");
                    dismissLoading();
                }
            }
        }).show();
    }
}
