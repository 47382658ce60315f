/*
 * Shows security devices and the control devices linked to them in an expandable list, lets the
 * user change those links, and sends the settings when the screen is left. Each onResume asks
 * ControlLinkStore to refresh from the server. Either callback then has LinkListPanel read both
 * device lists from the store, build a new adapter, attach listeners and dismiss the loading. Each
 * link change goes to the store through updateLink, after which both lists are read again. Leaving
 * by back, including the header's back button, calls sendLinkSettings and finishes.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.callavo.smartlife.adapter.ControlLinkAdapter;
import com.callavo.smartlife.bean.ControlLink;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.model.ControlLinkStore;
import com.callavo.smartlife.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ControlLinkActivity extends BaseActivity {

    ControlLinkStore linkManager;
    Context context;
    LinkListPanel panel = new LinkListPanel();

    /**
     * Every exit from this screen goes through here, so link settings are sent before the activity
     * finishes. The loading is dismissed as soon as sendLinkSettings returns.
     */
    private void sendLinksAndFinish() {
        showCancelableLoading(context);
        linkManager.sendLinkSettings();
        dismissLoading();
        finish();
    }

    /**
     * Only reassigns the panel's two list fields; no adapter or view call is made here.
     */
    private void refreshLinkLists() {
        panel.availableDevices = linkManager.getSecurityDevices();
        panel.boundDevices = linkManager.getControlDevices();
    }

    public static void start(Context context) {
        openActivity(context, ControlLinkActivity.class);
    }

    /**
     * Overrides back without calling super; finishing is done in sendLinksAndFinish.
     */
    @Override
    public void onBackPressed() {
        sendLinksAndFinish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showCancelableLoading(context);
        // Reloads on every resume, and each completed load builds a new adapter and attaches the
        // listeners again.
        loadLinks();
    }

    public void loadLinks() {
        // Both callbacks do the same work: they reload the panel from the store and dismiss the
        // loading.
        linkManager.refreshFromServer(new ControlLinkStore.DeviceListCallback() {
            @Override
            public void onComplete() {
                Logger.debug("msg", "ControlLink onSuccess");
                panel.loadData();
                BaseActivity.dismissLoading();
            }

            @Override
            public void onDevicesLoaded(List<Device> devices) {
                Logger.debug("msg", "ControlLink onSuccess");
                panel.loadData();
                BaseActivity.dismissLoading();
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
        setContentView(R.layout.activity_control_link);
        initHeader(getString(R.string.menu_setting_interconnect));
        context = this;
        linkManager = ControlLinkStore.getInstance(context);
    }

    class LinkListPanel {
        ExpandableListView linkListView;
        ControlLinkAdapter adapter;
        List<Device> boundDevices = new ArrayList<>();
        List<Device> availableDevices = new ArrayList<>();

        /**
         * The lists are read before bindViews because the adapter is constructed from them.
         */
        public void loadData() {
            availableDevices = linkManager.getSecurityDevices();
            boundDevices = linkManager.getControlDevices();
            bindViews();
            bindAdapter();
            bindListeners();
        }

        public void bindViews() {
            linkListView = (ExpandableListView) findViewById(R.id.control_list);
            adapter = new ControlLinkAdapter(context, availableDevices, boundDevices);
            linkListView.setAdapter(adapter);
        }

        public void bindAdapter() {
        }

        public void bindListeners() {
            // The header's back button takes the same path as the system back key.
            helper.backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            adapter.setListener(new ControlLinkAdapter.ControlLinkListener() {
                @Override
                public void onCollapseGroup(int groupPosition) {
                    linkListView.collapseGroup(groupPosition);
                }

                @Override
                public void onLinkChanged(final ControlLink link) {
                    // The lists are re-read from the store after both success and error, whatever
                    // the result of the update.
                    linkManager.updateLink(link, new ControlLinkStore.LinkResultCallback() {
                        @Override
                        public void onSuccess() {
                            refreshLinkLists();
                        }

                        @Override
                        public void onError(String reason) {
                            refreshLinkLists();
                        }
                    });
                }
            });
        }
    }
}
