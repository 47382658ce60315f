/*
 * Requests a password reset by e-mail. Confirm shows a loading indicator and sends a JSON request
 * through the data store's sendWithCallback. The request has keys E (the typed e-mail), K
 * (account.getFcmToken()) and T = forget. On failure the error text mapped from the returned code
 * is shown; on success a notice appears, and dismissing it closes the screen. Back is disabled and
 * cancel finishes, and a resumed screen whose account already has a login state jumps to the home
 * page.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.dialog.NoticeDialog;
import com.callavo.smartlife.notice.DeviceDisplayTables;

import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity {

    Context context;
    ForgetPasswordPanel panel = new ForgetPasswordPanel();

    public static void start(Context context) {
        openActivity(context, ForgetPasswordActivity.class);
    }

    private void sendResetRequest() {
        try {
            JSONObject json = new JSONObject();
            json.put("E", panel.emailInput.getText().toString());
            json.put("K", account.getFcmToken());
            json.put("T", "forget");
            // Both callbacks dismiss the loading shown by the confirm click before showing their
            // dialog.
            NhrApp.getDataStore().sendWithCallback(json.toString(), new MqttCallbacks.PublishCallback() {
                @Override
                public void onPublishFailure(String errorCode) {
                    BaseActivity.dismissLoading();
                    showMessageDialog("", DeviceDisplayTables.getMqttError(errorCode, context));
                }

                @Override
                public void onPublishSuccess(JSONObject response) {
                    BaseActivity.dismissLoading();
                    new NoticeDialog(context, "",
                            getString(R.string.send_new_password_for_mail),
                            new NoticeDialog.NoticeListener() {
                                @Override
                                public void onDismiss() {
                                    // The screen closes only after the user dismisses the notice,
                                    // not when the request succeeds.
                                    finish();
                                }
                            }).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips this screen when the account already has a login state.
        if (this.account.hasLoginState()) {
            HomePageActivity.launch(context);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        initTitleOnlyHeader(getString(R.string.forget_password));
        // With back disabled, the cancel button and the success notice are the ways this screen
        // finishes.
        disableBackPress();
        context = this;
        panel.setup();
    }

    class ForgetPasswordPanel {
        EditText emailInput;
        Button cancelButton;
        Button confirmButton;

        public void setup() {
            bindViews();
            bindAdapter();
            bindListeners();
        }

        public void bindViews() {
            emailInput = (EditText) findViewById(R.id.email);
            cancelButton = (Button) findViewById(R.id.cancel);
            confirmButton = (Button) findViewById(R.id.confirm);
        }

        public void bindAdapter() {
        }

        public void bindListeners() {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.showLoading(context);
                    sendResetRequest();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
