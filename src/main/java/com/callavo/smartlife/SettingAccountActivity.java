/*
 * Shows and edits the signed-in account's settings: user name, email, emergency contact number,
 * vibration and sound switches, temperature unit and app version, with entry points to password
 * change and sub-account joining. SettingAccountViews finds the widgets, fills them from the
 * account and binds listeners once in onCreate, while onResume asks the gateway for its ID each
 * time the screen is shown. Email and phone edits share one inline edit box: startEdit opens it,
 * and finishEdit uses the box's input type to decide whether to store a phone number locally or to
 * validate an email, ask for the password and publish the change. The editing flag links the open
 * edit box to back-button handling.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callavo.smartlife.dialog.NoticeDialog;
import com.callavo.smartlife.dialog.PasswordDialog;
import com.callavo.smartlife.dialog.WheelDialog;
import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.notice.DeviceDisplayTables;
import com.callavo.smartlife.util.Logger;
import com.callavo.smartlife.views.KeyBoardLinearLayout;
import com.callavo.smartlife.views.listener.KeyboardHideListener;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingAccountActivity extends BaseActivity {
    Context context;
    String appVersion = "";
    SettingAccountViews views = new SettingAccountViews();
    /**
     * True while the inline edit box is open; set by startEdit and cleared on confirm, on keyboard
     * hide or on a back press.
     */
    boolean editing = false;
    /**
     * Filled from the gw_authorize reply in requestGatewayId and passed to JoinSubAccountActivity. It
     * stays empty until a reply with a gateway entry arrives.
     */
    private String gatewayId = "";

    /**
     * The icon reflects only the value passed in, so callers pass the flag after they have changed
     * it.
     */
    private void setSwitchImage(ImageView view, boolean isOn) {
        view.setImageResource(isOn ? R.mipmap.switch_on : R.mipmap.switch_off);
    }

    /**
     * The edit box's input type is the only record of which field is being edited:
     * TYPE_CLASS_NUMBER means the emergency contact, and anything else means email. With change
     * false (keyboard hidden) the box just closes and its text stays; with change true the value
     * is applied and the box is cleared.
     */
    private void finishEdit(TextView textView, boolean change) {
        final int inputType = views.editText.getInputType();
        hideKeyboard(textView);
        views.editLayout.setVisibility(View.GONE);
        if (change) {
            Logger.debug("msg", "set type:" + inputType + " input:" + views.editText.getText().toString());
            // The phone number is stored and shown at once with no format check, even when empty.
            if (InputType.TYPE_CLASS_NUMBER == inputType) {
                textView.setText(views.editText.getText().toString());
                this.account.setSettingValue("emergent_contact", views.editText.getText().toString());
            } else {
                Pattern pattern = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$");

                final String text = views.editText.getText().toString();
                if (text.isEmpty() || !pattern.matcher(text).matches()) {
                    new NoticeDialog(context, getString(R.string.check_mail) + "\n").show();
                } else {
                    // The email label is not changed here; it updates only after the server
                    // accepts the change.
                    confirmEmailChange(views.editText.getText().toString());
                }
            }
            // Cleared in both branches, so a rejected email must be typed again.
            views.editText.setText("");
        }
    }

    /**
     * The password dialog gates the request; cancelling or dismissing it sends nothing and keeps
     * the old email.
     */
    private void confirmEmailChange(final String email) {
        new PasswordDialog(context, new PasswordDialog.PasswordListener() {
            @Override
            public void onConfirm(final String pwd) {
                showLoading(context);
                sendEmailChange(email, pwd);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onDismiss() {
            }
        }).show();
    }

    /**
     * Publishes a modify_mail request carrying user name, token, password and new email. The
     * stored email and its label change only in the success callback, and both callbacks dismiss
     * the loading indicator shown by confirmEmailChange.
     */
    private void sendEmailChange(final String email, final String pwd) {
        try {
            final JSONObject json = new JSONObject();
            json.put("P", pwd);
            json.put("E", email);
            json.put("A", account.getUserName());
            json.put("K", account.getFcmToken());
            json.put("T", "modify_mail");

            NhrApp.getDataStore().sendWithCallback(json.toString(), new MqttCallbacks.PublishCallback() {
                @Override
                public void onPublishFailure(String errorCode) {
                    dismissLoading();
                    showMessageDialog("", DeviceDisplayTables.getMqttError(errorCode, context));
                }

                @Override
                public void onPublishSuccess(JSONObject jsonResult) {
                    account.setUserMail(email);
                    views.userEmail.setText(email);
                    dismissLoading();
                }
            });
        } catch (Exception ex) {
            // Any exception while building or sending the request is only printed, and nothing is
            // published.
            ex.printStackTrace();
        }
    }

    public static void launch(Context context) {
        openActivity(context, SettingAccountActivity.class);
    }

    /**
     * Rereads both flags from the account settings, so the icons and the toggle state used by the
     * click listeners start from the stored values.
     */
    private void showSwitchStates() {
        views.vibrationOn = account.getBooleanSetting("is_vibration");
        views.soundOn = account.getBooleanSetting("is_sound");

        setSwitchImage(views.vibrationSwitch, views.vibrationOn);
        setSwitchImage(views.soundSwitch, views.soundOn);
    }

    /**
     * Opens the shared edit box prefilled with the field's current text and puts the cursor at the
     * end. Only TYPE_CLASS_NUMBER is kept; every other type becomes plain text, which finishEdit
     * treats as email.
     */
    public void startEdit(final TextView textView, final int type) {
        editing = true;
        views.editLayout.setVisibility(View.VISIBLE);
        showKeyboard(views.editText);
        views.editText.setText(textView.getText().toString());
        views.editText.setSelection(views.editText.getText().toString().length());

        switch (type) {
            case InputType.TYPE_CLASS_NUMBER:
                views.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;

            default:
                views.editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }

        // Both listeners are replaced on each call, so they always act on the field passed most
        // recently.
        views.editLayout.setOnSoftKeyboardHideListener(new KeyboardHideListener() {
            @Override
            public void onKeyboardHide() {
                editing = false;
                finishEdit(textView, false);
            }
        });

        views.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editing = false;
                finishEdit(textView, true);
            }
        });
    }

    /**
     * Sends gw_authorize with user name and token, then reads the gateway ID from the first entry
     * of the reply's G array, field W1M. If G is missing or empty, the JSONException leaves
     * gatewayId at its previous value, and an empty result shows the not-found notice. Both
     * callbacks dismiss the loading indicator.
     */
    public void requestGatewayId() {
        try {
            JSONObject json = new JSONObject();
            json.put("T", "gw_authorize");
            json.put("A", account.getUserName());
            json.put("K", account.getFcmToken());

            NhrApp.getDataStore().sendWithCallback(json.toString(), new MqttCallbacks.PublishCallback() {
                @Override
                public void onPublishFailure(String errorCode) {
                    dismissLoading();
                    showMessageDialog("", DeviceDisplayTables.getMqttError(errorCode, context));
                }

                @Override
                public void onPublishSuccess(JSONObject jsonResult) {
                    try {
                        JSONArray jarray = jsonResult.getJSONArray("G");
                        // optString yields an empty string when W1M is absent, and the check below
                        // reports that case.
                        gatewayId = jarray.getJSONObject(0).optString("W1M");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(gatewayId == null || gatewayId.isEmpty()) {
                        showMessageDialog("", getString(R.string.not_find_gateway));
                    }
                    dismissLoading();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // While the edit box is open, a back press only clears the flag and keeps the activity
        // open; the next press gets the default handling.
        if (editing) {
            editing = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDrawerContent(R.layout.activity_other_setting);
        // This loading indicator is dismissed by the requestGatewayId callbacks, which run from
        // onResume.
        initHeader(getString(R.string.menu_setting_account));
        context = this;

        // bindData shows the version name, so it must be read before views.setup runs.
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appVersion = pinfo.versionName;

        // Runs only once, so values such as the gateway name are not refreshed when the screen
        // resumes.
        views.setup();
        Logger.debug("msg", "Phone ->" + account.getSetting("emergent_contact"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats on every resume, so gatewayId holds the latest reply before the join button is
        // used.
        requestGatewayId();
    }

    /**
     * Holds the screen's widgets and the two switch flags; setup must run after setDrawerContent
     * because findViews looks the widgets up in that layout.
     */
    class SettingAccountViews {
        TextView userAccount;
        TextView userEmail;
        TextView gatewayName;
        ImageView editMail;
        Button modifyPassword;
        LinearLayout joinSubLayout;
        Button joinSubAccount;
        Button becomeSubAccount;
        Button confirmButton;
        EditText editText;
        ImageView vibrationSwitch;
        ImageView soundSwitch;
        TextView phoneNum;
        TextView appBuildVersion;
        boolean vibrationOn, soundOn;
        KeyBoardLinearLayout editLayout;
        LinearLayout temperatureLayout;
        TextView temperatureText;

        public void setup() {
            findViews();
            bindData();
            bindListeners();
        }

        public void findViews() {
            userAccount = (TextView) findViewById(R.id.user_account);
            userEmail = (TextView) findViewById(R.id.user_email);
            gatewayName = (TextView) findViewById(R.id.gateway_name);
            editMail = (ImageView) findViewById(R.id.edit_mail);
            modifyPassword = (Button) findViewById(R.id.modify_password);
            joinSubLayout = (LinearLayout) findViewById(R.id.join_sub_layout);
            joinSubAccount = (Button) findViewById(R.id.join_sub_account);
            becomeSubAccount = (Button) findViewById(R.id.become_sub_account);
            // Hidden from the start, though its listener below is still bound.
            becomeSubAccount.setVisibility(View.GONE);
            confirmButton = (Button) findViewById(R.id.edit_confirm);
            editText = (EditText) findViewById(R.id.edit_text);
            vibrationSwitch = (ImageView) findViewById(R.id.is_vibration);
            soundSwitch = (ImageView) findViewById(R.id.is_sound);
            phoneNum = (TextView) findViewById(R.id.phone_num);
            appBuildVersion = (TextView) findViewById(R.id.app_build_ver);
            vibrationOn = account.getBooleanSetting("is_vibration");
            soundOn = account.getBooleanSetting("is_sound");
            editLayout = (KeyBoardLinearLayout) findViewById(R.id.edit_layout);
            temperatureLayout = (LinearLayout) findViewById(R.id.temperature_layout);
            temperatureText = (TextView) findViewById(R.id.temperature_txt);
        }

        public void bindData() {
            userAccount.setText(account.getUserName());
            userEmail.setText(account.getUserMail());
            // Shows the name of the gateway device held by DeviceModel.
            gatewayName.setText(DeviceModel.getInstance(context).getGatewayDevice().getDevice_name());
            temperatureText.setText(account.getTemperatureUnit());
            phoneNum.setText(account.getSetting("emergent_contact"));
            appBuildVersion.setText(appVersion);
            showSwitchStates();
        }

        public void bindListeners() {
            editMail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startEdit(userEmail, InputType.TYPE_CLASS_TEXT);
                }
            });

            modifyPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ModifyPasswordActivity.start(context);
                }
            });

            joinSubAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes whatever gatewayId holds at click time, which is empty until a
                    // gateway reply with an entry has arrived.
                    JoinSubAccountActivity.start(context, gatewayId);
                }
            });

            becomeSubAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowQRCodeActivity.launch(context, SettingAccountActivity.class);
                }
            });

            phoneNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startEdit(phoneNum, InputType.TYPE_CLASS_NUMBER);
                }
            });

            vibrationSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the flag, saves it to the account and redraws the icon, so
                    // the stored value and the icon stay in step.
                    vibrationOn = !vibrationOn;
                    account.setBooleanSetting("is_vibration", vibrationOn);
                    setSwitchImage(vibrationSwitch, vibrationOn);
                }
            });

            soundSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    soundOn = !soundOn;
                    account.setBooleanSetting("is_sound", soundOn);
                    setSwitchImage(soundSwitch, soundOn);
                }
            });

            temperatureLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offers Celsius and Fahrenheit with the current unit preselected; onSelected
                    // does nothing, so scrolling changes nothing until the user confirms.
                    WheelDialog dialog = new WheelDialog(context, new String[]{getString(R.string.celsius),getString(R.string.fahrenheit)}, account.getTemperatureUnit());
                    dialog.setListener(new WheelDialog.WheelListener() {
                        @Override
                        public void onConfirm(final String value) {
                            // The unit is saved at once, and the label change is posted through
                            // the activity's handler.
                            account.setTemperatureUnit(value);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    temperatureText.setText(value);
                                }
                            });
                        }

                        @Override
                        public void onSelected(String value) {
                        }
                    });

                    dialog.show();
                }
            });
        }
    }
}
