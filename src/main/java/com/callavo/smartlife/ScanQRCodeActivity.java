/*
 * Reads a gateway QR code, pulls three MAC addresses out of its text, and registers the gateway
 * with the server for the current account. Control runs from onResume (camera permission check,
 * then scanning) to onQrCodeScanned (stop, hide the frame, ask the user), then to the parse in
 * onConfirm and finally registerGateway. On success registerGateway saves the gateway locally,
 * marks the account as logged in and opens the home page. The parsed MACs pass through account
 * setters that registerGateway reads back, so they must be set before it is called. A cancel in
 * the dialog or a server failure finishes this screen.
 */
package com.callavo.smartlife;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.client.android.CaptureActivity;
import com.callavo.smartlife.bean.Gateway;
import com.callavo.smartlife.dialog.AskDialog;
import com.callavo.smartlife.dialog.NoticeDialog;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.model.GatewayModel;
import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.notice.DeviceDisplayTables;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanQRCodeActivity extends CaptureActivity {

    ScanViews views = new ScanViews();
    GatewayModel gatewayModel;
    DeviceModel deviceModel;
    Context context;
    /**
     * Holds the result of the most recent camera permission check made in onResume.
     */
    int cameraPermission = 0;

    public static void launch(Context context) {

        openActivity(context, ScanQRCodeActivity.class);

    }

    /**
     * Sends an add_gw request with the three MACs, the user name and the FCM token, all read from
     * account. The caller shows loading first, and both callbacks dismiss it.
     */
    private void registerGateway() {

        try {

            JSONObject json = new JSONObject();
            json.put("T", "add_gw");
            json.put("W1M", account.getGatewayMac());
            json.put("W2M", account.getRetainMacAddress());
            json.put("WM", account.getWanMac());
            json.put("A", account.getUserName());
            json.put("K", account.getFcmToken());

            NhrApp.getDataStore().sendWithCallback(json.toString(), new MqttCallbacks.PublishCallback() {
                @Override
                public void onPublishSuccess(JSONObject response) {

                    dismissLoading();

                    // The local record marks this gateway as master with the fixed name "Gateway".
                    // It is saved to both the gateway and device models before the login flags are
                    // set and the home page opens.
                    Gateway gw = new Gateway();
                    gw.setMac_address(account.getGatewayMac());
                    gw.setWireless_2(account.getRetainMacAddress());
                    gw.setWan_mac(account.getWanMac());
                    gw.setGateway_name("Gateway");
                    gw.setMaster(true);

                    gatewayModel.saveGateway(gw);
                    deviceModel.saveGateway(gw);
                    account.setLoggedIn();
                    account.setFirstLogin(true);
                    account.syncNotificationFlags(true);
                    HomePageActivity.launch(context);
                    finish();

                }

                @Override
                public void onPublishFailure(String exception) {

                    dismissLoading();
                    // The dialog finishes the screen when dismissed, so a failed registration ends
                    // the scan flow rather than scanning again.
                    new NoticeDialog(context, "", DeviceDisplayTables.getMqttError(exception, context), new NoticeDialog.NoticeListener() {
                        @Override
                        public void onDismiss() {
                            finish();
                        }
                    }).show();

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onQrCodeScanned(final String text) {

        stopScanning();
        views.frameLayout.setVisibility(View.GONE);
        new AskDialog(context, getString(R.string.add_gateway), getString(R.string.make_sure_bind_gateway),
            new AskDialog.AskListener() {
                @Override
                public void onConfirm() {

                    try {

                        // The stored MACs are cleared first, so a code that fails to parse leaves
                        // no earlier gateway's addresses in account.
                        account.setGatewayMac("");
                        account.setRetainMacAddress("");
                        account.setWanMac("");

                        String wireless1 = "";
                        String wireless2 = "";
                        String wanmac = "";

                        boolean isWifi1Match = false;
                        boolean isWifi2Match = false;
                        boolean isWANMatch = false;

                        // The text is split into lines, and each line is matched by the label it
                        // contains. For wireless lines only the part between the first and second
                        // colon is kept, trimmed, so "Wireless 1 MAC: AA" gives "AA". A labelled
                        // line with no colon puts index 1 out of range, and the catch below
                        // reports that as a scan failure.
                        String[] strSplit = text.split("\\n");
                        for(String str : strSplit) {

                            if(str.indexOf("Wireless 1 MAC") > -1) {

                                isWifi1Match = true;
                                String[] strarray = str.split(":");
                                wireless1 = strarray[1].trim();
                                continue;

                            } else if(str.indexOf("Wireless 2 MAC") > -1) {

                                isWifi2Match = true;
                                String[] strarray = str.split(":");
                                wireless2 = strarray[1].trim();
                                continue;

                            } else if(str.indexOf("WAN MAC") > -1) {

                                isWANMatch = true;
                                String[] strarray = str.split(":");

                                // The WAN line keeps every piece after the first colon, joined
                                // without separators and not trimmed, so "WAN MAC: 00:11:22"
                                // becomes " 001122".
                                for(int i = 1; strarray.length > i; ++i) {
                                    wanmac += strarray[i];
                                }
                            }
                        }

                        // All three labels must appear. A code missing any of them shows the QR
                        // error, registers nothing and leaves the cleared MACs in account.
                        if(isWifi1Match && isWifi2Match && isWANMatch) {

                            account.setGatewayMac(wireless1);
                            account.setRetainMacAddress(wireless2);
                            account.setWanMac(wanmac);
                            showLoading(context);
                            registerGateway();

                        } else {
                            new NoticeDialog(context, getString(R.string.qrcode_error), getString(R.string.scan_gw_qrcode)).show();
                        }

                    } catch(Exception e) {

                        e.printStackTrace();
                        new NoticeDialog(context, getString(R.string.qrcode_error), "掃描失敗，請重新掃描").show(); // qrcode parsing fail
                    }
                }

                @Override
                public void onCancel() {

                    // Declining the binding closes the scanner instead of resuming the scan.
                    finish();

                }
            }
        ).show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * GatewayModel is created for each screen, while DeviceModel comes from getInstance.
     * views.setUp runs after the content view is set, so findViewById can find the preview frame.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentWithPreview(R.layout.activity_scan_qrcode, getString(R.string.cancel));
        initHeader(getString(R.string.connect_gateway));
        disableBackPress();

        context = this;
        gatewayModel = new GatewayModel(this);
        deviceModel = DeviceModel.getInstance(this);

        views.setUp();

    }

    /**
     * Stops the camera scan whenever the screen leaves the foreground; onResume starts it again if
     * the permission is held.
     */
    @Override
    public void onPause() {

        super.onPause();
        stopScanning();

    }

    /**
     * Runs for any result. This instance finishes, and only when the camera was granted is this
     * screen opened again, so a denial leaves the screen instead of asking again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { // redirect page

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openActivity(context, ScanQRCodeActivity.class);
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        showCancelableLoading(context);

        // Without the camera permission this only requests it and does not scan, leaving the next
        // step to the permission result handler. The loading indicator covers just this check and
        // is dismissed on both paths.
        cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {

            permissionRequested = true;
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 1);

        } else {
            startScanning();
        }
        dismissLoading();

    }

    class ScanViews {

        FrameLayout frameLayout;

        public void setUp() {

            bindViews();
            showFrame();
            bindListeners();

        }

        public void bindViews() {

            frameLayout = (FrameLayout)findViewById(R.id.frame_qrreader);

        }

        public void showFrame() {

            frameLayout.setVisibility(View.VISIBLE);

        }

        public void bindListeners() {

        }

    }

}
