package com.callavo.smartlife;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.notice.DeviceDisplayTables;
import com.callavo.smartlife.objs.QrCodeGenerator;
import com.callavo.smartlife.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** 顯示子帳號QR-Code用 */
public class ShowQRCodeActivity extends BaseActivity {

    /**
     * Always open through launch. finish() navigates to the static targetClass, which every
     * instance shares, so the latest launch call decides where finish() goes. The intent carries
     * it too, for onCreate to take back when the process was recreated.
     */
    public static void launch(Context context, Class targetActivity) {
        ShowQRCodeActivity.targetClass = targetActivity;
        context.startActivity(new Intent(context, ShowQRCodeActivity.class).putExtra("target", targetActivity));
    }

    private static Class targetClass;
    Context context;
    QRCodeViews views = new QRCodeViews();
    DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Default only; onCreate replaces it with the screen width divided by 1.2, e.g. 1080 px → 900.
     */
    int qrSize = 210;                   // QR-CODE 尺寸
    String token = "";                  // 伺服器回傳的 TOKEN

    @Override
    public void finish() {
        // Every call to finish() starts targetClass. SINGLE_TOP reuses it if it is already on top
        // instead of stacking a copy.
        super.finish();
        //結束時回到指定的頁面
        Intent intent = new Intent();
        intent.setClass(context, targetClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    class QRCodeViews {
        LinearLayout frame;                //外框
        ImageView qrImage;                 //QR實體圖
        QrCodeGenerator qrCodeGenerator;   //QR產生器

        public void init(){
            findViews();
            setupViews();
            bindListeners();
        }

        public void findViews(){
            qrCodeGenerator = new QrCodeGenerator(context);
            qrImage = (ImageView)findViewById(R.id.qrcode);
            frame = (LinearLayout)findViewById(R.id.frame_qrreader);
        }

        public void setupViews(){
            // Square frame of qrSize by qrSize pixels. The 20 px padding on each side leaves the
            // image 40 px smaller each way.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(qrSize,qrSize);         //設定物件位置
            lp.addRule(RelativeLayout.BELOW, R.id.title);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);

            frame.setPadding(20,20,20,20);
            frame.setLayoutParams(lp);
            // The QR content is the token, then "@vendor.example:", then the user name. The token
            // is empty until the server answers, which is why init waits for it.
            qrImage.setImageBitmap(qrCodeGenerator.createQrCode(token +"@vendor.example:"+account.getUserName()));     //產生QR圖
        }

        public void bindListeners(){

        }
    }

    /** 向伺服器取得加入子帳號用的 token */
    public void requestToken(){
        JSONObject obj = new JSONObject();
        try {
            // Requests a token for adding a sub-account, sent with the user name and FCM token.
            obj.put("T", "get_add_token");
            obj.put("A", account.getUserName());
            obj.put("K", account.getFcmToken());
            Logger.debug("msg", "obj:" + obj.toString());

            NhrApp.getDataStore().sendWithCallback(obj.toString(), new MqttCallbacks.PublishCallback() {
                @Override
                public void onPublishFailure(String failMsg) {
                    dismissLoading();
                    showMessageDialog("", DeviceDisplayTables.getMqttError(failMsg, context));
                }

                @Override
                public void onPublishSuccess(JSONObject resp) {
                    Logger.debug("msg", "data:" + resp);
                    try {
                        dismissLoading();
                        // A reply without K throws here, so views.init never runs and the error
                        // is shown instead.
                        token = resp.getString("K");
                        views.init();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showMessageDialog("", getString(R.string.mqtt_error_generic));
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Opens the login page and closes this one through BaseActivity's finish, so targetClass
        // is not opened over the login page.
        LoginActivity.start(context);

        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithExitButton(R.layout.activity_show_qrcode, getString(R.string.back));
        initTitleOnlyHeader(getString(R.string.gateway_sub_account));
        getWindowManager().getDefaultDisplay().getMetrics(metrics);     //get screen information
        // The QR size follows screen width, so it must be set before views.init uses it.
        qrSize = (int)(metrics.widthPixels / 1.2);                      //set QR size

        showCancelableLoading(ShowQRCodeActivity.this);
        // Must be set before requestToken, whose callbacks use context.
        context = this;
        if (targetClass == null) {
            targetClass = (Class) getIntent().getSerializableExtra("target");
        }
        requestToken();                                         //request token
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
