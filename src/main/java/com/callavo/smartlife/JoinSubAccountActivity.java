/*
 * Scans a QR code to join the user as a sub-account of a group. The scanned text is
 * Base64-decoded, AES-decrypted with the two KeyConstants arrays and split on a fixed separator
 * into an add token and a sub-account name. A password dialog then collects the password, and
 * addSubAccount publishes an add_subaccount request with the group id. Success, or any failure to
 * read the code, ends in a notice dialog whose dismissal finishes the activity. The group id is a
 * static field set by start before the activity opens.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.client.android.CaptureActivity;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.model.GatewayModel;
import com.callavo.smartlife.dialog.NoticeDialog;
import com.callavo.smartlife.dialog.PasswordDialog;
import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.notice.DeviceDisplayTables;
import com.callavo.smartlife.notice.KeyConstants;
import com.callavo.smartlife.util.CryptoUtil;
import com.callavo.smartlife.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @className   JoinSubAccountActivity
 * @description  掃二維碼加入子帳號頁面
 * **/

public class JoinSubAccountActivity extends CaptureActivity
{
    QrScanViews   views = new QrScanViews();
    Context       context;
    DeviceModel deviceModel;
    GatewayModel  gatewayModel;

    /**
     * groupId is stored statically before launching because addSubAccount reads it when
     * publishing; a later start call replaces it.
     */
    public static void start(Context context, String groupId)
    {
        JoinSubAccountActivity.groupId = groupId;
        openActivity(context, JoinSubAccountActivity.class);
    }

    /**
     * Shows loading, then publishes the user name (A), password (P), sub-account (SA), group (G),
     * add token (AK) and the account token (K). On success, showResult dismisses loading and
     * finishes when its notice is closed. On failure, loading is dismissed and the mapped error is
     * shown without finishing.
     */
    private void addSubAccount(String addToken, String subAccount, String password) //發布訊息至子帳號
    {
        try
        {
            showLoading(context);
            JSONObject data = new JSONObject();
            data.put("T", "add_subaccount");
            data.put("A", account.getUserName());
            data.put("P", password);
            data.put("SA", subAccount);
            data.put("G", groupId);
            data.put("AK", addToken);
            data.put("K", account.getFcmToken());
            NhrApp.getDataStore().sendWithCallback(data.toString(), new MqttCallbacks.PublishCallback()
            {
                @Override
                public void onPublishSuccess(JSONObject jsonObject)
                {
                    showResult(getString(R.string.join_sub_account_success));
                }

                @Override
                public void onPublishFailure(String message)
                {
                    dismissLoading();
                    showMessageDialog("", DeviceDisplayTables.getMqttError(message, context));
                }
            });
        } catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling the password dialog finishes the activity and dismissing it does nothing;
     * confirming sends the request with the typed password.
     */
    private void showAccountDialog(String addToken, String subAccount) //登入QR碼加入子帳號
    {
        new PasswordDialog(context, new PasswordDialog.PasswordListener()
        {
            @Override
            public void onDismiss()
            {
            }

            @Override
            public void onCancel()
            {
                finish();
            }

            @Override
            public void onConfirm(String password)
            {
                addSubAccount(addToken, subAccount, password);
            }
        }).show();
    }

    /**
     * The notice's dismissal calls finish, so every result shown here, whether success or error,
     * ends the scan page.
     */
    private void showResult(String result) //通知 : QR碼加入子帳號結果
    {
        new NoticeDialog(context, "", result, new NoticeDialog.NoticeListener()
        {
            @Override
            public void onDismiss()
            {
                finish();
            }
        }).show();

        dismissLoading();
    }

    @Override
    public void onQrCodeScanned(String result)
    {
        // Scanning is stopped before the result is handled, and the preview frame is hidden while
        // the code is processed.
        stopScanning();
        try
        {
            views.frame.setVisibility(View.GONE);
            showCancelableLoading(context);
            // The text's UTF-8 bytes are Base64-decoded, then decrypted. Bad Base64, a failed
            // decryption or any other exception lands in the catch below and shows qrcode_error.
            byte[] message = result.getBytes("UTF-8");
            message = Base64.decode(message, Base64.DEFAULT);
            String command = CryptoUtil.decryptAes(KeyConstants.secondKeyBytes, KeyConstants.firstKeyBytes, message);
            Logger.info("QRscanner", "command" + command);
            String[] data = command.split("@vendor.example:");
            String addToken;
            String subAccount;

            // Exactly two parts are required, the token before the separator and the sub-account
            // name after; any other count is treated as an invalid code.
            if(data.length == 2)
            {
                addToken = data[0];
                subAccount = data[1];

                // Loading is dismissed before the dialog opens so the password can be typed.
                dismissLoading();
                showAccountDialog(addToken, subAccount);
            } else
            {
                showResult(getString(R.string.qrcode_error));
            }
        } catch(Exception e)
        {
            e.printStackTrace();
            showResult(getString(R.string.qrcode_error));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentWithPreview(R.layout.activity_join_sub_account, getString(R.string.cancel));
        initHeader(getString(R.string.scan_sub_account));
        disableBackPress();

        context = this;
        gatewayModel = new GatewayModel(this);
        deviceModel = DeviceModel.getInstance(this);
        views.init();

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Scanning stops whenever the page is paused and is restarted in onResume.
        stopScanning();
    }

    @Override
    public void onResume()
    {
        // The loading indicator is shown only while startScanning runs and is dismissed before
        // super.onResume.
        showCancelableLoading(context);
        startScanning();
        dismissLoading();
        super.onResume();
    }

    /**
     * Holds only the preview frame: init finds it and makes it visible, and setupListeners has no
     * body.
     */
    class QrScanViews
    {
        FrameLayout frame;

        public void init()
        {
            findViews();
            showFrame();
            setupListeners();
        }

        public void findViews()
        {
            frame = (FrameLayout) findViewById(R.id.frame_qrreader);
        }

        public void showFrame()
        {
            frame.setVisibility(View.VISIBLE);
        }

        public void setupListeners()
        {
        }
    }

    /**
     * Static, so the value set by start is shared by all instances.
     */
    private static String groupId;
}
