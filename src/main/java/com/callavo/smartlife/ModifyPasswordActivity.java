/*
 * Changes the account password. The confirm button runs validateInput, which joins every failing
 * rule into one message shown in a NoticeDialog. Only an empty message sends the modify request
 * with the old and new password, user name and token. On success, the stored credentials take the
 * new password and a notice finishes the activity when dismissed. On failure, loading is dismissed
 * and the mapped error is shown while the page stays open.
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

import org.json.JSONObject;

/**
 * @className   ModifyPasswordActivity
 * @description  修改密碼頁面
 * **/

public class ModifyPasswordActivity extends BaseActivity
{
    PasswordViews views = new PasswordViews();
    Context       context;

    /**
     * True only for zero-length text; spaces count as content.
     */
    private boolean isFieldEmpty(TextView view)
    {
        return view.getText().toString().isEmpty();
    }

    public static void start(Context context)
    {
        openActivity(context, ModifyPasswordActivity.class);
    }

    /**
     * Sends old password (OP), new password (NP), user name (A), token (K) and T "modify".
     */
    private void sendPasswordChange()
    {
        try
        {
            JSONObject data = new JSONObject();
            data.put("OP", views.oldPasswordEdit.getText().toString());
            data.put("NP", views.newPasswordEdit.getText().toString());
            data.put("A", account.getUserName());
            data.put("K", account.getFcmToken());
            data.put("T", "modify");
            NhrApp.getDataStore().sendWithCallback(data.toString(), new MqttCallbacks.PublishCallback()
            {
                @Override
                public void onPublishSuccess(JSONObject object)
                {
                    // The new password is read from the field again here, so the value saved is
                    // what the field holds when the reply arrives.
                    account.saveUserAccount(account.getUserName(),views.newPasswordEdit.getText().toString());
                    new NoticeDialog(context, "", getString(R.string.modify_password_success), new NoticeDialog.NoticeListener()
                    {
                        @Override
                        public void onDismiss()
                        {
                            finish();
                        }
                    }).show();
                    // Loading is dismissed in both callbacks; an exception while building the
                    // request skips both.
                    dismissLoading();
                }

                @Override
                public void onPublishFailure(String message)
                {
                    dismissLoading();
                    showMessageDialog("", DeviceDisplayTables.getMqttError(message, context));
                }
            });
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when all checks pass, otherwise the messages of every failing check in order. New
     * passwords of 2 to 15 characters pass the length check; 1 or 16 fail. An empty new password
     * fails both the length and the empty check, so both messages appear. The confirmation must
     * match the new password exactly.
     */
    private String validateInput()
    {
        int length = views.newPasswordEdit.length();
        String message = "";
        if(length < 2 || length > 15)
        {
            message += getString(R.string.password_mas_length);
        }
        if(isFieldEmpty(views.oldPasswordEdit))
        {
            message += getString(R.string.input_old_password) + "\n";
        }
        if(isFieldEmpty(views.newPasswordEdit))
        {
            message += getString(R.string.input_new_password) + "\n";
        }
        if(!views.newPasswordEdit.getText().toString().equals(views.confirmPasswordEdit.getText().toString()))
        {
            message += getString(R.string.password_not_qualified) + "\n";
        }
        return message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        initHeader(getString(R.string.modify_password));
        disableBackPress();
        context = this;
        views.init();
    }

    class PasswordViews
    {
        EditText oldPasswordEdit;
        EditText newPasswordEdit;
        EditText confirmPasswordEdit;
        Button   confirmButton;
        Button   cancelButton;

        public void init()
        {
            findViews();
            restoreState();
            bindListeners();
        }

        public void findViews()
        {
            oldPasswordEdit = (EditText) findViewById(R.id.old_password);
            newPasswordEdit = (EditText) findViewById(R.id.new_password);
            confirmPasswordEdit = (EditText) findViewById(R.id.new_password_check);
            confirmButton = (Button) findViewById(R.id.confirm);
            cancelButton = (Button) findViewById(R.id.cancel);
        }

        public void restoreState()
        {
        }

        public void bindListeners()
        {
            confirmButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String message = validateInput();
                    // Any non-empty message is logged and shown, and no request is sent.
                    if(message.length() > 0)
                    {
                        logMessage(message);
                        new NoticeDialog(context, message).show();
                    } else
                    {
                        showLoading(context);
                        sendPasswordChange();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Cancel closes the page without sending anything.
                    finish();
                }
            });
        }
    }
}
