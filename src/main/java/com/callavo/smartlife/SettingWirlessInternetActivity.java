/*
 * A step page for wireless setup with a fixed layout, an exit button and two buttons. Next opens
 * SearchWiFiActivity and re-select returns to SettingInternetActivity. Each button closes this
 * page after starting the other one.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/** 網路設定，無線網路詳情*/
public class SettingWirlessInternetActivity extends BaseActivity {
    Context context;

    public static void launch(Context context) {
        openActivity(context, SettingWirlessInternetActivity.class);
    }

    /**
     * Widget holder. Its init runs from onCreate after the layout is set, because findViews looks
     * the buttons up in that layout.
     */
    WirelessViews views = new WirelessViews();

    class WirelessViews {
        Button reSelectButton;  //重新選擇
        Button nextButton;  //下一步

        public void init(){
            findViews();
            setupViews();
            bindListeners();
        }

        public void findViews() {
            nextButton = findViewById(R.id.next);
            reSelectButton = findViewById(R.id.re_select);
        }

        public void setupViews(){

        }

        public void bindListeners() {

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SearchWiFiActivity.launch(context);
                    finish();
                }
            });

            reSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingInternetActivity.launch(context);
                    finish();
                }
            });

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithExitButton(R.layout.activity_setting_wirless_internet, getString(R.string.give_up_setting));
        initTitleOnlyHeader(getString(R.string.setting_internet));
        context = this;
        views.init();
    }
}
