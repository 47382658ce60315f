/*
 * Lists the gateways tied to the signed-in account and routes taps on them to other screens. Each
 * time the screen resumes, it shows a loading indicator and sends a "gw_authorize" request with
 * the user name and FCM token through the data store. The reply's "G" array goes to the list
 * adapter. A reply without "G" shows a not-found dialog instead. The inner views class wires up
 * the list, the adapter and the sub-account button.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.callavo.smartlife.adapter.GatewayGroupAdapter;
import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.notice.DeviceDisplayTables;
import com.callavo.smartlife.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayManageActivity extends BaseActivity {
	Context context;
	GatewayManageViews views = new GatewayManageViews();
	/**
	 * Cleared after the first not-found dialog and never set back, so later resumes of this
	 * instance that also get no "G" stay silent.
	 */
	boolean showNotFound = true;

	public static void start(Context context) {
		openActivity(context, GatewayManageActivity.class);
	}

	public void requestGateways() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("T", "gw_authorize");
			obj.put("A", account.getUserName());
			obj.put("K", account.getFcmToken());
			NhrApp.getDataStore().sendWithCallback(obj.toString(), new MqttCallbacks.PublishCallback() {
				@Override
				public void onPublishFailure(String errMsg) {
					dismissLoading();
					showMessageDialog("", DeviceDisplayTables.getMqttError(errMsg, context));
				}

				@Override
				public void onPublishSuccess(JSONObject rtn) {
					try {
						// getJSONArray throws when "G" is absent or not an array; that exception
						// is the not-found path below.
						JSONArray gateways = rtn.getJSONArray("G");
						views.adapter.setItems(gateways);
					} catch (JSONException e) {
						e.printStackTrace();
						// Only show the "gateway not found" message once
						if (showNotFound) {
							showMessageDialog("", getString(R.string.not_find_gateway));
							showNotFound = false;
						}
					}
					// Reached after both the success and the missing-"G" paths, so the loading
					// indicator started in onResume is cleared either way.
					dismissLoading();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_manage);
		initHeader(getString(R.string.gateway_manage));
		// Must be set before views.setUp(), because bindViews() hands context to the adapter.
		context = this;
		views.setUp();
	}

	@Override
	protected void onResume() {
		super.onResume();

		showCancelableLoading(context);
		// Runs on every resume, so coming back from a detail or join screen reloads the list.
		requestGateways();
	}

	class GatewayManageViews {
		ListView listView;
		GatewayGroupAdapter adapter;
		Button subAccountButton;
		/**
		 * Empty at bind time; the adapter starts blank until the reply's array arrives through
		 * setItems.
		 */
		JSONArray gateways = new JSONArray();

		public void setUp() {
			bindViews();
			initData();
			bindListeners();
		}

		public void bindViews() {
			listView = (ListView) findViewById(R.id.profile_list);
			subAccountButton = (Button) findViewById(R.id.become_sub_account);
			adapter = new GatewayGroupAdapter(context, gateways);
			listView.setAdapter(adapter);
		}

		public void initData() {
		}

		public void bindListeners() {
			adapter.setListener(new GatewayGroupAdapter.GatewayClickListener() {
				@Override
				public void onAddClick(String guid) {
					showCancelableLoading(context);
					JoinSubAccountActivity.start(context, guid);
				}

				@Override
				public void onGroupClick(JSONObject g) {
					Logger.debug("msg", "data:" + g);
					showCancelableLoading(context);
					GatewayDetailActivity.start(context, g);
				}
			});
			subAccountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCancelableLoading(context);
					ShowQRCodeActivity.launch(context, GatewayManageActivity.class);
					// Closes this screen so it leaves the back stack once the QR screen opens.
					finish();
				}
			});
		}
	}
}
