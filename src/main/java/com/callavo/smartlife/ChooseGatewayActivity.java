/*
 * Lets a user who has just logged in pick one gateway from a JSON array of gateway objects, and
 * makes that gateway the account's active one. start() hands the array over in a static field and
 * in an intent extra, and GatewayListPanel shows it in a list. A tap on a row only records its
 * index. The confirm button then marks the account logged in, stores the chosen entry's W1M, W2M
 * and WM values, saves the chosen gateway to deviceModel and every entry to gatewayModel,
 * registers W1M with the data store and opens the home page.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.callavo.smartlife.adapter.GatewayAdapter;
import com.callavo.smartlife.bean.Gateway;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.model.GatewayModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseGatewayActivity extends BaseActivity {

    /**
     * Handed over from start() in a static field and in the intent, which onCreate reads when the
     * field is null because the process was recreated.
     */
    private static JSONArray pendingGateways;

    Context context;
    GatewayListPanel listPanel = new GatewayListPanel();
    GatewayModel gatewayModel;
    DeviceModel deviceModel;

    /**
     * Maps one gateway JSON object to a Gateway bean. optString returns an empty string for a
     * missing key, so a missing GN becomes the name Gateway. The master flag is true only when M
     * is exactly "Y", so "y" or a missing M gives false.
     */
    private Gateway parseGateway(JSONObject gw) {
        Gateway item = new Gateway();
        item.setMac_address(gw.optString("W1M"));
        item.setWireless_2(gw.optString("W2M"));
        item.setWan_mac(gw.optString("WM"));
        String name = gw.optString("GN");
        if (name.equals("")) {
            name = "Gateway";
        }
        item.setGateway_name(name);
        item.setMaster(gw.optString("M").equals("Y"));
        return item;
    }

    /**
     * Precondition: gateways is non-null, since toString is called on it for the extra.
     */
    public static void start(Context context, JSONArray gateways) {
        pendingGateways = gateways;
        context.startActivity(new Intent(context, ChooseGatewayActivity.class).putExtra("gateways", gateways.toString()));
    }

    /**
     * Runs before the new MAC is stored, so the comparison is against the previously bound
     * gateway. The database is cleared in either case, and the stores are re-initialised only when
     * the MAC differs.
     */
    void bindGateway(String gatewayMac) {
        // Switching to a different gateway resets the locally stored data
        if (!gatewayMac.equals(this.account.getGatewayMac())) {
            this.account.initStores();
        }
        this.account.clearDatabase();
    }

    @Override
    public void onBackPressed() {
        // Back opens the login screen as well as finishing this one.
        LoginActivity.start(context);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the account already has a login state, the list is not shown again and the home
        // page opens instead.
        if (this.account.hasLoginState()) {
            HomePageActivity.launch(context);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_gateway);
        initTitleOnlyHeader(getString(R.string.login));
        showCancelableLoading(this);
        context = this;
        deviceModel = DeviceModel.getInstance(this);
        gatewayModel = new GatewayModel(this);
        // Used when the static field is null. If parsing the extra fails, the exception is only
        // printed and pendingGateways stays null.
        if (pendingGateways == null) {
            try {
                pendingGateways = new JSONArray(getIntent().getStringExtra("gateways"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs after pendingGateways is resolved, because bindViews passes it to the adapter.
        // setup also dismisses the loading shown above.
        listPanel.setup();
    }

    class GatewayListPanel {
        ListView gatewayListView;
        Button confirmButton;
        GatewayAdapter adapter;
        /**
         * -1 means no row has been tapped yet, and confirm refuses to proceed until a tap sets it.
         */
        int selectedIndex = -1;

        public void setup() {
            bindViews();
            bindAdapter();
            bindListeners();
            BaseActivity.dismissLoading();
        }

        public void bindViews() {
            gatewayListView = (ListView) findViewById(R.id.list_view);
            confirmButton = (Button) findViewById(R.id.confirm);
            adapter = new GatewayAdapter(context, pendingGateways);
        }

        public void bindAdapter() {
            gatewayListView.setAdapter(adapter);
        }

        public void bindListeners() {
            gatewayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View v, int index, long l) {
                    selectedIndex = index;
                }
            });

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedIndex < 0) {
                        Toast.makeText(context, getString(R.string.selected_gateway), Toast.LENGTH_SHORT).show();
                    } else {
                        showCancelableLoading(context);
                        account.setLoggedIn();
                        account.syncNotificationFlags(true);
                        // selectedIndex, the tapped list position, is used directly as an index
                        // into pendingGateways.
                        JSONObject gw = pendingGateways.optJSONObject(selectedIndex);
                        // Must come before setGatewayMac so that bindGateway still compares
                        // against the old MAC.
                        bindGateway(gw.optString("W1M"));
                        account.setGatewayMac(gw.optString("W1M"));
                        account.setRetainMacAddress(gw.optString("W2M"));
                        account.setWanMac(gw.optString("WM"));
                        // Only the selected gateway goes to deviceModel; the loop below saves
                        // every entry, this one included, to gatewayModel.
                        deviceModel.saveGateway(parseGateway(gw));

                        // Store every gateway of the account, not only the selected one
                        int i = 0;
                        // Walks every index from 0 to length minus 1, so the selected entry is
                        // saved to gatewayModel too. For three gateways, indexes 0, 1 and 2 are
                        // saved.
                        while (pendingGateways.length() > i) {
                            JSONObject other = pendingGateways.optJSONObject(i);
                            gatewayModel.saveGateway(parseGateway(other));
                            i++;
                        }

                        NhrApp.getDataStore().regGateway(gw.optString("W1M"), "");
                        HomePageActivity.launch(context);
                        finish();
                        BaseActivity.dismissLoading();
                    }
                }
            });
        }
    }
}
