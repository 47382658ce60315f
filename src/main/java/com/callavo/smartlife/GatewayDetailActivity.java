/*
 * Shows one gateway's details: its sub-accounts, taken from the comma-separated SA value, and its
 * last backup time, taken from BD. Removing a sub-account asks for confirmation and a password,
 * then sends a del_authorize request. On success it drops the account from the list and publishes
 * an RM command to the gateway. The reply button asks for a password and sends a reply request
 * naming the shown gateway's W1M as SG and the account's current gateway MAC as RG. The gateway
 * object arrives through a static field set by start(), with the intent extra as a fallback when
 * that field is null.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.callavo.smartlife.adapter.SubAccountListAdapter;
import com.callavo.smartlife.dialog.AskDialog;
import com.callavo.smartlife.dialog.PasswordDialog;
import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.notice.DeviceDisplayTables;
import com.callavo.smartlife.objs.DataFormatUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayDetailActivity extends BaseActivity {

    /**
     * Handed over from start() in a static field and in the intent, which onCreate reads when the
     * field is null because the process was recreated.
     */
    private static JSONObject gatewayInfo;

    Context context;
    GatewayDetailPanel panel = new GatewayDetailPanel();
    /**
     * The list currently shown by the adapter. removeSubAccount replaces it with a new filtered
     * list instead of editing it in place.
     */
    List<String> subAccounts = new ArrayList<>();

    /**
     * Splits SA on commas and drops empty pieces. For example, "a,,b," gives [a, b], and a missing
     * or empty SA gives an empty list.
     */
    private List<String> parseSubAccounts(JSONObject gw) {
        List<String> result = new ArrayList<>();
        for (String acc : gw.optString("SA").split(",")) {
            if (acc.length() >= 1) {
                result.add(acc);
            }
        }
        return result;
    }

    /**
     * Precondition: gw is non-null, since toString is called on it for the extra.
     */
    public static void start(Context context, JSONObject gw) {
        gatewayInfo = gw;
        context.startActivity(new Intent(context, GatewayDetailActivity.class).putExtra("gw", gw.toString()));
    }

    /**
     * Drops every entry equal to accountId, duplicates included, and gives the new list to the
     * adapter.
     */
    private void removeSubAccount(String accountId) {
        List<String> updated = new ArrayList<>();
        for (String acc : subAccounts) {
            if (!acc.equals(accountId)) {
                updated.add(acc);
            }
        }
        subAccounts = updated;
        panel.adapter.setItems(subAccounts);
    }

    /**
     * Publishes C = RM with the gateway MAC and the sub-account through publishToGateway. No
     * result callback is registered, and a JSON error is only printed.
     */
    private void sendRemoveRequest(String gatewayName, String gatewayMac, String accountId) {
        try {
            JSONObject json = new JSONObject();
            json.put("C", "RM");
            json.put("MA", gatewayMac);
            json.put("AC", accountId);
            NhrApp.getDataStore().publishToGateway(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows its own loading, then sends the signed-in user name, the password typed in the dialog,
     * the gateway MAC as G and the sub-account to remove as SA.
     */
    private void deleteAuthorization(String gatewayName, String gatewayMac, String accountId, String password) {
        try {
            BaseActivity.showLoading(context);
            JSONObject json = new JSONObject();
            json.put("T", "del_authorize");
            json.put("G", gatewayMac);
            json.put("A", account.getUserName());
            json.put("P", password);
            json.put("SA", accountId);
            json.put("K", account.getFcmToken());
            NhrApp.getDataStore().sendWithCallback(json.toString(), new MqttCallbacks.PublishCallback() {
                @Override
                public void onPublishFailure(String errorCode) {
                    BaseActivity.dismissLoading();
                    showMessageDialog("", DeviceDisplayTables.getMqttError(errorCode, context));
                }

                @Override
                public void onPublishSuccess(JSONObject response) {
                    BaseActivity.dismissLoading();
                    // On success the local list is updated and the message shown before the RM
                    // command goes to the gateway.
                    removeSubAccount(accountId);
                    // remove_success is formatted with the account id first and the gateway name
                    // second.
                    showMessageDialog("", String.format(getString(R.string.remove_success), accountId, gatewayName));
                    sendRemoveRequest(gatewayName, gatewayMac, accountId);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * SG comes from the shown gateway's W1M and RG from the account's bound gateway MAC. The
     * request also carries the user name, the typed password and the K value.
     */
    private void copyGateway(String password) {
        try {
            BaseActivity.showLoading(context);
            JSONObject json = new JSONObject();
            json.put("T", "reply");
            json.put("SG", gatewayInfo.optString("W1M"));
            json.put("RG", account.getGatewayMac());
            json.put("A", account.getUserName());
            json.put("P", password);
            json.put("K", account.getFcmToken());
            NhrApp.getDataStore().sendWithCallback(json.toString(), new MqttCallbacks.PublishCallback() {
                @Override
                public void onPublishFailure(String errorCode) {
                    BaseActivity.dismissLoading();
                    showMessageDialog("", DeviceDisplayTables.getMqttError(errorCode, context));
                }

                @Override
                public void onPublishSuccess(JSONObject response) {
                    BaseActivity.dismissLoading();
                    // The success message is built around the GN value returned in the response.
                    showMessageDialog("", "\u5df2\u5c07" + response.optString("GN") + "\u8907\u88fd\u81f3\u6b64Gateway");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startNhrService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_detail);
        initHeader(getString(R.string.gateway_manage));
        context = this;
        // Used when the static field is null. A parse failure is only printed.
        if (gatewayInfo == null) {
            try {
                gatewayInfo = new JSONObject(getIntent().getStringExtra("gw"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Must run before panel.setup because bindViews builds the adapter from subAccounts.
        subAccounts = parseSubAccounts(gatewayInfo);
        panel.setup();
    }

    class GatewayDetailPanel {
        ListView subAccountList;
        SubAccountListAdapter adapter;
        Button replyButton;
        TextView backupText;

        public void setup() {
            bindViews();
            bindData();
            bindListeners();
        }

        public void bindViews() {
            subAccountList = (ListView) findViewById(R.id.sub_account_list);
            replyButton = (Button) findViewById(R.id.btn_reply);
            backupText = (TextView) findViewById(R.id.final_backup);
            adapter = new SubAccountListAdapter(context, subAccounts);
            subAccountList.setAdapter(adapter);
        }

        public void bindData() {
            // optLong returns 0 when BD is missing or not a number, and any value below 1 is shown
            // as not backed up. Otherwise BD is formatted as a Unix time.
            Long backup = gatewayInfo.optLong("BD", 0);
            if (backup < 1) {
                backupText.setText(getString(R.string.not_backup));
            } else {
                backupText.setText(DataFormatUtil.formatUnixTime(backup));
            }
        }

        public void bindListeners() {
            adapter.setListener(new SubAccountListAdapter.OnSubAccountRemoveListener() {
                @Override
                public void onRemove(final String accountId) {
                    // Removal takes two steps: a yes/no dialog naming the account and the
                    // gateway's GN, then a password dialog whose confirm calls
                    // deleteAuthorization. Cancelling either dialog does nothing.
                    new AskDialog(context,
                            String.format(getString(R.string.remove_ask_title), accountId),
                            String.format(getString(R.string.remove_ask), accountId, gatewayInfo.optString("GN")),
                            new AskDialog.AskListener() {
                                @Override
                                public void onConfirm() {
                                    new PasswordDialog(context, new PasswordDialog.PasswordListener() {
                                        @Override
                                        public void onConfirm(String password) {
                                            deleteAuthorization(
                                                    gatewayInfo.optString("GN"),
                                                    gatewayInfo.optString("W1M"),
                                                    accountId,
                                                    password);
                                        }

                                        @Override
                                        public void onCancel() {
                                        }

                                        @Override
                                        public void onDismiss() {
                                        }
                                    }).show();
                                }

                                @Override
                                public void onCancel() {
                                }
                            }).show();
                }
            });

            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The typed password goes straight to copyGateway after a cancelable loading
                    // is shown; cancel and dismiss do nothing.
                    new PasswordDialog(context, new PasswordDialog.PasswordListener() {
                        @Override
                        public void onConfirm(String password) {
                            BaseActivity.showCancelableLoading(context);
                            copyGateway(password);
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onDismiss() {
                        }
                    }).show();
                }
            });
        }
    }
}
