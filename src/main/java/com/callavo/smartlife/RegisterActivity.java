/*
 * Collects an account name, password, password confirmation and email, checks them locally, and
 * sends a register request to the server through the app data store. validateForm builds one
 * string of notices, and the confirm handler sends the request only when that string is empty. On
 * a successful reply the handler fires a separate verify_mail publish and stores the mail and
 * credentials in account. It then opens the gateway-binding screen with an empty list and
 * finishes; on failure it shows the mapped error instead. FormViews must be set up in onCreate
 * before any listener or onResume touches its fields.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.callavo.smartlife.dialog.NoticeDialog;
import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.notice.DeviceDisplayTables;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    Context context;
    FormViews views = new FormViews();

    /**
     * Publishes on a new thread with no reply callback, so the caller goes on at once. The body
     * carries the type verify_mail, the address under E and the FCM token under K. A JSONException
     * is only printed and nothing is sent.
     */
    private void verifyMail(String mail) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                JSONObject json = new JSONObject();
                try {
                    json.put("T", "verify_mail");
                    json.put("E", mail);
                    json.put("K",account.getFcmToken());

                    NhrApp.getDataStore().publishToServer(json.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    public static void launch(Context context) {

        openActivity(context, RegisterActivity.class);

    }

    private boolean isEmpty(TextView textView) {

        return textView.getText().toString().isEmpty();

    }

    /**
     * Returns the concatenated notices, or an empty string when every check passes. Account and
     * password must each be 2 to 15 characters, so "a" adds the account length notice and a
     * 16-character password adds the password one. The email must match the pattern, and the
     * password must equal the confirmation text, so "abc" against "abd" adds the mismatch notice.
     */
    private String validateForm() {

        String notices = "";

        int accountCount = views.accountInput.length();
        if (accountCount < 2 || accountCount > 15){notices += (getString(R.string.account_mas_length));}
        int pwdCount = views.passwordInput.length();
        if (pwdCount < 2 || pwdCount > 15){notices += (getString(R.string.password_mas_length));}

        String emailPattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern p = Pattern.compile(emailPattern);
        if (isEmpty(views.emailInput) || !p.matcher(views.emailInput.getText().toString()).matches()) {notices += getString(R.string.check_mail) + "\n";}
        if (isEmpty(views.passwordInput)) {notices += getString(R.string.input_password) + "\n";}
        if (!views.passwordInput.getText().toString().equals(views.passwordCheckInput.getText().toString())) {notices += getString(R.string.password_not_qualified) + "\n";}

        return notices;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initTitleOnlyHeader(getString(R.string.register_account));
        disableBackPress();

        context = this;
        views.setUp();

    }

    /**
     * Clears all four inputs on every resume, so returning to this screen never shows earlier
     * entries.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (views != null) {
            views.accountInput.setText("");
            views.passwordInput.setText("");
            views.passwordCheckInput.setText("");
            views.emailInput.setText("");
        }

    }

    class FormViews {

        EditText accountInput;
        EditText passwordInput;
        EditText passwordCheckInput;
        EditText emailInput;
        Button confirmButton;
        Button cancelButton;

        /**
         * bindViews has to run first, because resetFocus and bindListeners read the fields it
         * fills and would throw on null otherwise.
         */
        public void setUp() {

            bindViews();
            resetFocus();
            bindListeners();

        }

        public void bindViews() {

            accountInput = (EditText)findViewById(R.id.account);
            passwordInput = (EditText)findViewById(R.id.password);
            passwordCheckInput = (EditText)findViewById(R.id.password_check);
            emailInput = (EditText)findViewById(R.id.email);

            confirmButton = (Button)findViewById(R.id.confirm);
            cancelButton = (Button)findViewById(R.id.cancel);

        }

        public void resetFocus() {

            accountInput.setSelection(0);

        }

        public void bindListeners() {

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String notices = validateForm();

                    // Any notice stops registration: it is logged and shown in a dialog, and
                    // nothing is sent.
                    if (notices.length() > 0) {

                        logMessage(notices);
                        new NoticeDialog(context, notices).show();

                    } else {

                        showLoading(context);
                        try {

                            JSONObject json = new JSONObject();
                            json.put("E", views.emailInput.getText().toString());
                            json.put("P", views.passwordInput.getText().toString());
                            json.put("A", views.accountInput.getText().toString());
                            json.put("K", account.getFcmToken());
                            json.put("T", "register");

                            // The loading indicator shown above is dismissed in both callbacks.
                            NhrApp.getDataStore().sendWithCallback(json.toString(), new MqttCallbacks.PublishCallback() {
                                @Override
                                public void onPublishSuccess(JSONObject response) {

                                    // The inputs are read again at reply time, so the saved mail,
                                    // account and password are whatever the fields hold when the
                                    // reply arrives.
                                    verifyMail(views.emailInput.getText().toString());
                                    account.setUserMail(views.emailInput.getText().toString());
                                    account.saveUserAccount(views.accountInput.getText().toString(), views.passwordInput.getText().toString());
                                    // A new registration leads to the gateway-binding screen with
                                    // an empty gateway list, and finish removes this screen from
                                    // the back stack.
                                    NotBindGatewayActivity.launch(context, new JSONArray());
                                    dismissLoading();
                                    finish();

                                }

                                @Override
                                public void onPublishFailure(String errorCode) {

                                    dismissLoading();
                                    showMessageDialog("", DeviceDisplayTables.getMqttError(errorCode, context));

                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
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
