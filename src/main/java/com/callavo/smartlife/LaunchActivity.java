/*
 * Routes app launch: it opens login unless a login state exists and the stored gateway MAC is
 * exactly 16 characters, otherwise it opens the home page, then finishes itself.
 */
package com.callavo.smartlife;

import android.os.Bundle;

/**
 * @className   LaunchActivity
 * @description  APP 啟動頁
 * **/

public class LaunchActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        int gatewayMacLength = 16;
        if(!account.hasLoginState() || gatewayMacLength != account.getGatewayMac().length())
        {
            LoginActivity.start(this);
        }else
        {
            HomePageActivity.launch(this);
        }

        finish();

    }
}
