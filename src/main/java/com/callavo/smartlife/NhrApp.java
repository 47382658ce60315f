package com.callavo.smartlife;

import android.app.Application;

import com.callavo.smartlife.mqtt.MqttHelper;

/**
 * @className   NhrApp
 * @description  APP 入口
 * **/

public class NhrApp extends Application
{
    /**
     * Set in onCreate. getDataStore called before Application.onCreate would pass null to
     * MqttHelper.getInstance.
     */
    private static NhrApp instance;

    public static MqttHelper getDataStore()
    {
        return MqttHelper.getInstance(instance);
    }

    public static void unregisterGateway(String mac)
    {
        // Only passes the MAC to unregGateway; nothing is stored here.
        getDataStore().unregGateway(mac);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        // Creates the helper at app start so it exists before the first activity uses it.
        MqttHelper.getInstance(instance);
    }
}
