/*
 * Shows gateway-level log entries in a pull-to-refresh list. onCreate shows a loading indicator,
 * builds the list around the static logs array and starts loadLogs; each pull on the refresh
 * layout calls loadLogs again. SettingLogSync reports the fetched array through a callback. That
 * callback posts the list update, the loading dismissal and the end of the refresh spinner through
 * the activity's handler.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.callavo.smartlife.adapter.SettingLogAdapter;
import com.callavo.smartlife.model.SettingLogSync;
import com.callavo.smartlife.util.Logger;

import org.json.JSONArray;

/** 閘道器層 Log 顯示 */
public class SettingLogActivity extends BaseActivity {
    public static void launch(Context context) {
        openActivity(context, SettingLogActivity.class);
    }

    Context context;
    SettingLogSync logLoader;          //Log加載

    LogViews views = new LogViews();

    /**
     * Static, so one array is shared by every instance of this page. It is only the adapter's
     * starting data: loaded logs reach the adapter through setData, because the callback's own
     * logs parameter shadows this field, and they are not stored here.
     */
    static JSONArray logs = new JSONArray();

    class LogViews {
        TextView titleView;             //標題
        ListView listView;              //列表
        SwipeRefreshLayout refreshLayout;   //下拉刷新
        SettingLogAdapter adapter;        //列表適配器

        public void init(){
            findViews();
            setupList();
            bindRefresh();
        }

        public void findViews(){
            titleView = (TextView) findViewById(R.id.textView_center);
            listView = (ListView)findViewById(R.id.list_view);
            refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh_layout);
        }

        public void setupList(){
            titleView.setText(getString(R.string.user_txt));
            adapter = new SettingLogAdapter(context, logs);
            listView.setAdapter(adapter);
        }

        public void bindRefresh(){
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshLayout.setRefreshing(true);
                    loadLogs();
                }
            });
        }
    }

    /** 初始化畫面 */
    private void loadLogs() {
        // Every call, from onCreate or from a pull, ends by dismissing the loading view and
        // stopping the refresh spinner, so both are reset whichever path started the load.
        logLoader.syncLogs(new SettingLogSync.LogCallback() {
            @Override
            public void onLogsLoaded(final JSONArray logs) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("msg", "array:" + logs.length()+ "\n" + logs);
                        views.adapter.setData(logs);
                        dismissLoading();
                        views.refreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_device_log);
        initHeader(getString(R.string.menu_log_mode));
        context = this;
        logLoader = new SettingLogSync(context);

        showLoading(context);
        // Must come before loadLogs, because the callback uses views.adapter and
        // views.refreshLayout.
        views.init();
        loadLogs();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startNhrService();
    }
}
