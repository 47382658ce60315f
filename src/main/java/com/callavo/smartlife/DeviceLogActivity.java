/*
 * Lists device log records fetched by DeviceLogStore, with pull-to-refresh. onCreate builds the
 * panel, whose adapter starts from the static logEntries array, and then calls loadLogs. Each
 * refresh swipe calls loadLogs again. The log callback posts to the handler, which replaces the
 * adapter's records, dismisses the loading and stops the refresh spinner.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.callavo.smartlife.adapter.SystemDailyAdapter;
import com.callavo.smartlife.model.DeviceLogStore;
import com.callavo.smartlife.util.Logger;

import org.json.JSONArray;

public class DeviceLogActivity extends BaseActivity {

    /**
     * Shared by all instances as the adapter's starting records. Results from loadLogs reach the
     * adapter through setRecords, not through this field.
     */
    static JSONArray logEntries = new JSONArray();

    DeviceLogPanel panel = new DeviceLogPanel();
    Context context;
    DeviceLogStore logManager;

    public static void start(Context context) {
        openActivity(context, DeviceLogActivity.class);
    }

    private void loadLogs() {
        // The first load and every swipe refresh pass the same argument, "1".
        logManager.syncLogs("1", new DeviceLogStore.LogCallback() {
            @Override
            public void onLogs(final JSONArray records) {
                // The UI work is posted to the handler rather than done directly in the callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("msg", "array:" + records.length() + "\n" + records);
                        panel.logAdapter.setRecords(records);
                        BaseActivity.dismissLoading();
                        // No refresh is showing on the first load, so this only has an effect
                        // after a swipe.
                        panel.refreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        startNhrService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_log);
        initHeader(getString(R.string.menul_log_event));
        context = this;
        logManager = new DeviceLogStore(context);
        showLoading(context);
        // Must run before loadLogs, because the callback uses logAdapter and refreshLayout.
        panel.setup();
        loadLogs();
    }

    class DeviceLogPanel {
        ListView logListView;
        TextView titleText;
        SystemDailyAdapter logAdapter;
        SwipeRefreshLayout refreshLayout;

        public void setup() {
            bindViews();
            bindAdapter();
            bindRefresh();
        }

        public void bindViews() {
            titleText = (TextView) findViewById(R.id.textView_center);
            logListView = (ListView) findViewById(R.id.list_view);
            refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        }

        public void bindAdapter() {
            titleText.setText(getString(R.string.device_txt));
            logAdapter = new SystemDailyAdapter(context, logEntries);
            logListView.setAdapter(logAdapter);
        }

        public void bindRefresh() {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshLayout.setRefreshing(true);
                    loadLogs();
                }
            });
        }
    }
}
