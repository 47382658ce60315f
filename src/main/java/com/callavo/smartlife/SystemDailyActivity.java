/*
 * Shows one list view from the system daily layout. onCreate sets the layout and context, then
 * DailyViews finds the list and attaches its adapter field to it. bindListeners adds no handlers,
 * so the list has no click behavior here. The class carries the Deprecated annotation.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.callavo.smartlife.adapter.EventLogAdapter;

@Deprecated
/** 系統的每日訊息顯示 */
public class SystemDailyActivity extends BaseActivity {
    Context context;
    public static void launch(Context context) {
        openActivity(context, SystemDailyActivity.class);
    }

    DailyViews views = new DailyViews();

    class DailyViews {
        ListView listView;              //列表
        EventLogAdapter adapter;        //列表適配器

        public void init(){
            findViews();
            setupList();
            bindListeners();
        }

        public void findViews(){
            listView = (ListView)findViewById(R.id.list_view);
        }

        public void setupList(){
            listView.setAdapter(adapter);
        }

        public void bindListeners(){

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_system_daily);
        context = this;
        views.init();
    }
}
