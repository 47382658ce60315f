/*
 * First step of the gateway network setup, offering a wired or a wireless connection path. A
 * static instance reference lets later setup screens close this one, and finish clears it so that
 * they see null once it is gone.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SettingInternetActivity extends BaseActivity {
    /**
     * Set in onCreate and cleared in finish; it tracks only one screen, so a newer launch replaces
     * the reference.
     */
    static SettingInternetActivity instance = null;
    Context context;
    InternetViews views = new InternetViews();

    public static void launch(Context context) {
        openActivity(context, SettingInternetActivity.class);
    }

    @Override
    public void finish() {
        super.finish();
        instance = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithExitButton(R.layout.activity_setting_internet, getString(R.string.give_up_setting));
        initTitleOnlyHeader(getString(R.string.setting_internet));
        context = this;
        instance = this;
        views.setup();
    }

    class InternetViews {
        Button wiredButton;
        Button wirelessButton;

        public void setup() {
            findViews();
            bindData();
            bindListeners();
        }

        public void findViews() {
            wiredButton = (Button) findViewById(R.id.wired);
            wirelessButton = (Button) findViewById(R.id.wirless);
        }

        public void bindData() {
        }

        /**
         * Each choice opens the next screen without finishing this one, so it stays in the back
         * stack.
         */
        public void bindListeners() {
            wiredButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingInternetModemActivity.launch(context);
                }
            });

            wirelessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingWirlessInternetActivity.launch(context);
                }
            });
        }
    }
}
