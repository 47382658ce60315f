/*
 * Asks the gateway over a direct socket for the Wi-Fi networks it can see and lists them, so the
 * user can pick one and go on to the password screen. onResume and the pull-to-refresh gesture
 * both call scanWifi. Its response passes the "A" array to showNetworks, which normalises each
 * entry and hands a new array to the adapter. WiFiViews owns the list, adapter, refresh layout and
 * a timer that onDestroy cancels.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.callavo.smartlife.adapter.WifiListAdapter;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.model.SocketClient;
import com.callavo.smartlife.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchWiFiActivity extends BaseActivity {

    Context context;

    String tag = SearchWiFiActivity.class.getSimpleName();

    WiFiViews views = new WiFiViews();

    /**
     * Replaces the network list rather than appending, and adds fields to each received object in
     * place. An entry {"S":"Home","R":-40} gains SSID "Home", power -40 and Net_Mode "WIFI", and a
     * missing R becomes power 0. An entry that is not an object is skipped by the catch, and the
     * rest still appear.
     */
    private void showNetworks(JSONArray jsonArray) {

        views.networks = new JSONArray();
        for (int i = 0; i < jsonArray.length(); ++i) {

            try {

                JSONObject current = jsonArray.getJSONObject(i);
                String ssid = current.optString("S");
                int signal = current.optInt("R", 0);
                current.put("Net_Mode", "WIFI");
                current.put("SSID", ssid);
                current.put("power", signal);
                views.networks.put(current);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        views.adapter.setData(views.networks);
    }

    public static void launch(Context context) {

        openActivity(context, SearchWiFiActivity.class);

    }

    private void scanWifi() {

        // Connects to the stored gateway host on port 7788 and sends the JSON prefixed with a
        // single comma. The MAC in the request is read from the device model's gateway device.
        new SocketClient(new SocketClient.SocketCallback() {

            @Override
            public String buildRequest() throws JSONException {

                JSONObject json = new JSONObject();
                json.put("C", "WI"); // 網路掃描
                json.put("M", DeviceModel.getInstance(context).getGatewayDevice().getMac_address());
                json.put("A", "N");
                return "," + json;

            }

            @Override
            public void onResponse(String response) {

                // Both callbacks clear the loading dialog and the refresh spinner, since a scan
                // may start from onResume or from a pull.
                dismissLoading();
                views.refreshLayout.setRefreshing(false);
                Logger.info(tag, "onSuccess resp:" + response);
                try {

                    JSONObject json = new JSONObject(response);
                    showNetworks(json.getJSONArray("A"));

                } catch (Exception e) {
                    e.printStackTrace();
                    showMessageDialog("", "G08 Connect fail...");
                }
            }

            @Override
            public void onError(Exception exception) {

                dismissLoading();
                views.refreshLayout.setRefreshing(false);
                Logger.debug("msg", "onFailed:" + exception);
                showMessageDialog("", getString(R.string.setting_gateway_connect_fail));

            }

        }, account.getGatewayHost(), "7788").connect();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);

        setContentWithExitButton(R.layout.activity_search_wifi, getString(R.string.give_up_setting));

        initTitleOnlyHeader(getString(R.string.search_wifi));
        disableBackPress();

        context = this;
        views.setUp();

    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    protected void onDestroy() {

        // Cancels the timer scheduled in bindListeners so its thread ends with the screen.
        views.timer.cancel();
        super.onDestroy();

    }

    @Override
    protected void onResume() {

        // A scan runs on every resume, so coming back to this screen refreshes the list.
        super.onResume();
        showLoading(context);
        scanWifi();

    }

    class WiFiViews {

        JSONArray networks = new JSONArray();
        WifiListAdapter adapter;
        ListView listView;
        SwipeRefreshLayout refreshLayout;
        Timer timer = new Timer();

        public void setUp() {

            bindViews();
            bindAdapter();
            bindListeners();

        }

        public void bindViews() {

            listView = (ListView)findViewById(R.id.list_view);
            refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh_layout);
            adapter = new WifiListAdapter(context, networks);

        }

        public void bindAdapter() {

            listView.setAdapter(adapter); // set adapter

        }

        public void bindListeners() {

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    // Hands the tapped network, taken from the adapter by position, to the
                    // password screen and closes this list.
                    GetWiFiPWDActivity.start(context, adapter.getNetwork(position));
                    finish();

                }
            });

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    views.refreshLayout.setRefreshing(true);
                    scanWifi();

                }
            });

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 8000, 5000);

        }

    }

}
