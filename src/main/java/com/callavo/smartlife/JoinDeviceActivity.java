/*
 * Lets the user search for new devices to join. The re-search button sends a permit-join command
 * ("C":"PJ") through the data store and starts a 90-second countdown. Each alarm that comes back
 * carries a device MAC; the callback checks it against the saved DeviceModel and against the array
 * backing the list, and only unseen MACs are counted and added to the adapter. The timer ticks
 * once a second, showing the seconds left on the button and refreshing the count warning. When it
 * finishes, the button is re-enabled unless the count is above 40. Widgets and search state live
 * in DeviceSearchViews, which onCreate must init before any search.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.callavo.smartlife.adapter.JoinListAdapter;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @className JoinDeviceActivity
 * @description 加入設備頁面
 * **/

public class JoinDeviceActivity extends BaseActivity
{
    /**
     * Set to this activity in onCreate before views.init, because findViews builds the adapter
     * with it and setupList's refreshCountWarning reads strings through it.
     */
    Context           context;
    DeviceSearchViews views = new DeviceSearchViews();
    String            tag   = JoinDeviceActivity.class.getSimpleName();

    /**
     * Sends the permit-join command with V set to 1 to start or 0 to stop, passing a callback for
     * device alarms. Starting then starts the countdown and dims the button; stopping runs
     * onFinish and cancels the timer. A JSONException while building the command skips both the
     * request and the timer changes.
     */
    private void setPermitNewDevice(boolean isStart)
    {
        Logger.info(tag, "permitNewDevice isStart:" + isStart);
        JSONObject data = new JSONObject();
        try
        {
            data.put("C", "PJ");
            data.put("V", isStart ? 1 : 0);

            // A new callback is passed on every call, stop requests included; alarm text that is
            // not valid JSON is dropped by the early return.
            NhrApp.getDataStore().requestAlarm(data.toString(), new MqttCallbacks.AlarmCallback()
            {
                @Override
                public void onAlarm(String data)
                {
                    Logger.info(tag, "C V data:" + data);
                    JSONObject alarmData;
                    try
                    {
                        alarmData = new JSONObject(data);
                    } catch(JSONException e)
                    {
                        e.printStackTrace();
                        return;
                    }
                    // A MAC counts as new only when neither the device store nor the listed
                    // entries hold it; for example, a MAC saved from an earlier pairing is never
                    // added again.
                    boolean newDevice   = true;
                    String  macAddress  = alarmData.optString("M"); //成功時，會返回這次新的裝置 Mac Address
                    JSONArray deviceList = views.deviceList;
                    DeviceModel deviceStore = views.deviceStore;
                    if(deviceStore.getDeviceByMac(macAddress)!=null)
                    {
                        newDevice=false;
                    }else
                    {
                        // Scans every listed entry without breaking early; one match is enough to
                        // clear newDevice.
                        for(int i = 0; i < deviceList.length(); i++)
                        {
                            JSONObject jsonData = null;
                            try
                            {
                                jsonData = deviceList.getJSONObject(i);
                            } catch(JSONException e)
                            {
                                e.printStackTrace();
                            }
                            if(macAddress.equals(jsonData.optString("M")))
                            {
                                newDevice = false;
                            }
                        }
                    }

                    // While the store still has no entry for the MAC, deviceCount simply grows by
                    // one; if the store holds it by now, the count is resynced from the store
                    // instead.
                    if(newDevice)
                    {
                        if(deviceStore.getDeviceByMac(alarmData.optString("M"))==null)
                        {
                            views.deviceCount++;
                        }else
                        {
                            views.deviceCount = deviceStore.getDeviceCount();
                        }

                        views.adapter.addItem(alarmData);
                    }
                }
            });
            // Disabling the button while the countdown runs keeps a second start from being
            // pressed mid-search.
            if(isStart)
            {
                views.countDownTimer.start();
                views.reSearchButton.setEnabled(false);
                views.reSearchButton.setTextColor(Color.parseColor("#50FFFFFF"));
                views.reSearchButton.setBackgroundResource(R.drawable.button_disabled_round);
            } else
            {
                // onFinish is called directly so the button is restored at once, or marked full
                // past 40 devices. cancel only stops further ticks; Android's CountDownTimer does
                // not call onFinish on cancel.
                views.countDownTimer.onFinish();
                views.countDownTimer.cancel();
            }
        } catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    public static void start(Context context)
    {
        openActivity(context, JoinDeviceActivity.class);
    }

    /**
     * Builds the warning text from the max_device format and deviceCount, then posts the colour
     * and text change to handler. With max at 40, counts from 35 to 40 turn the warning yellow. At
     * 41 or more, the search stops, the button is locked with add_max text and the warning turns
     * red. Below 35 the colour is left as it was.
     */
    private void refreshCountWarning()
    {
        int        max         = 40;
        // countText is captured before posting, so the Runnable shows the count at call time even
        // if an alarm raises it before the Runnable runs.
        String     countText   = String.format(context.getString(R.string.max_device), "" + views.deviceCount);

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(views.deviceCount >= max - 5 && views.deviceCount < max + 1)
                {
                    views.warningView.setTextColor(Color.parseColor("#FFD306"));
                } else if(views.deviceCount > max)
                {
                    // Stopping the search here runs onFinish, which sets device_full text for
                    // counts over 40; the add_max text set next replaces it.
                    setPermitNewDevice(false);
                    views.reSearchButton.setText(context.getString(R.string.add_max));
                    views.reSearchButton.setEnabled(false);
                    views.reSearchButton.setTextColor(Color.parseColor("#50FFFFFF"));
                    views.reSearchButton.setBackgroundResource(R.drawable.button_disabled_round);
                    views.warningView.setTextColor(Color.RED);
                }
                views.warningView.setText(countText);
            }
        });
    }

    @Override
    public void finish()
    {
        // Stops the countdown so its ticks no longer touch the views after closing. The null check
        // covers a finish before bindListeners created the timer.
        if(views.countDownTimer!=null)
        {
            views.countDownTimer.onFinish();
            views.countDownTimer.cancel();
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_device);
        initHeader(getString(R.string.add_device));
        // Must come before views.init, which uses context for the adapter, the store and the
        // warning string.
        context = this;
        views.init();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs every time the activity becomes visible, not only on creation.
        startNhrService();
    }

    /**
     * Holds the page's widgets, the adapter's backing array, the store, the timer and the running
     * device count. init must call findViews, setupList and bindListeners in that order, because
     * each uses what the previous one set.
     */
    class DeviceSearchViews
    {
        TextView          warningView;
        ListView          listView;
        Button            reSearchButton;
        Button            stopSearchButton;
        Button            cancelButton;
        JSONArray         deviceList     = new JSONArray();
        JoinListAdapter   adapter;
        CountDownTimer    countDownTimer;
        DeviceModel deviceStore;
        /**
         * Seconds per search; bindListeners multiplies by 1000, so 90 gives a 90000 ms countdown.
         */
        int               searchTimeout  = 90;
        /**
         * Seeded from the stored device count in setupList, then raised by each new MAC during a
         * search; both thresholds of 40 compare against it.
         */
        int               deviceCount    = 0;

        public void init()
        {
            findViews();
            setupList();
            bindListeners();
        }

        public void findViews()
        {
            warningView = (TextView) findViewById(R.id.warning_word);
            listView = (ListView) findViewById(R.id.list_view);
            reSearchButton = (Button) findViewById(R.id.re_search);
            stopSearchButton = (Button) findViewById(R.id.stop_search);
            cancelButton = (Button) findViewById(R.id.cancel);
            // The adapter gets the same deviceList array that the alarm callback scans for
            // duplicate MACs.
            adapter = new JoinListAdapter(context, deviceList);
            deviceStore = DeviceModel.getInstance(context);
        }

        public void setupList()
        {
            // Read before refreshCountWarning so the first warning already shows the stored count.
            deviceCount = deviceStore.getDeviceCount();
            listView.setAdapter(adapter);
            refreshCountWarning();
        }

        public void bindListeners()
        {
            stopSearchButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setPermitNewDevice(false);
                }
            });
            reSearchButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setPermitNewDevice(true);
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Sends the stop command before closing the page.
                    setPermitNewDevice(false);
                    finish();
                }
            });

            // Fires onTick every 1000 ms for searchTimeout seconds.
            countDownTimer = new CountDownTimer(searchTimeout * 1000, 1000)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                    // Shows whole seconds left, e.g. 45500 ms shows "45". refreshCountWarning runs on every
                    // tick so the warning follows the count.
                    reSearchButton.setText(String.valueOf(millisUntilFinished / 1000));
                    refreshCountWarning();
                }

                @Override
                public void onFinish()
                {
                    // Same limit of 40 as max in refreshCountWarning.
                    if(deviceCount > 40)
                    {
                        // Over 40 devices the button stays disabled with device_full text, so no
                        // new search can start from this page.
                        views.reSearchButton.setText(R.string.device_full);
                        views.reSearchButton.setEnabled(false);
                        views.reSearchButton.setTextColor(Color.parseColor("#50FFFFFF"));
                        views.reSearchButton.setBackgroundResource(R.drawable.button_disabled_round);
                        views.warningView.setTextColor(Color.RED);
                    } else
                    {
                        // Otherwise the button is re-enabled with the re_search label and its
                        // normal background.
                        views.reSearchButton.setEnabled(true);
                        views.reSearchButton.setBackgroundResource(R.drawable.button_white_round);
                        reSearchButton.setText(getString(R.string.re_search));
                        reSearchButton.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                }
            };
        }
    }
}
