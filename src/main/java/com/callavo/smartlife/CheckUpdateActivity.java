/*
 * Asks the cloud service for the latest gateway firmware version and lets the user start an
 * upgrade. onCreate shows a loading indicator and sends a request with the account's token and
 * type "gw_version". On success, the reply becomes versionInfo, and UpdateViews then shows the
 * current version from the account alongside the reply's V and its HTML notes E. The button
 * publishes an upgrade command straight to the gateway.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.notice.DeviceDisplayTables;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateActivity extends BaseActivity {

	class UpdateViews {
		TextView nowVersion;
		TextView newVersion;
		TextView updateContent;

		Button nowUpdateButton;

		/**
		 * Called only after versionInfo is set. Views are looked up, filled and wired again on
		 * each call.
		 */
		public void refresh() {
			findViews();
			bindData();
			bindListener();
			dismissLoading();
		}

		public void findViews() {
			nowVersion = (TextView) findViewById(R.id.now_version);
			newVersion = (TextView) findViewById(R.id.new_version);
			updateContent = (TextView) findViewById(R.id.update_content);
			nowUpdateButton = (Button) findViewById(R.id.now_update);
		}

		public void bindData() {
			nowVersion.setText(getString(R.string.gateway_now) + account.getGatewayVersion());
			newVersion.setText(getString(R.string.gateway_new) + versionInfo.optString("V"));
			// E holds HTML release notes, rendered through Html.fromHtml.
			updateContent.setText(Html.fromHtml(versionInfo.optString("E")));
			nowUpdateButton.setEnabled(true);
		}

		public void bindListener() {
			nowUpdateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					JSONObject sending = new JSONObject();
					try {
						// UG with mode FTP is published without waiting for a reply, and the
						// dialog opens as soon as the publish call returns.
						sending.put("C", "UG");
						sending.put("M", "FTP");
						NhrApp.getDataStore().publishToGateway(sending.toString());
						showMessageDialog("Upgrade !!", "Please wait a while ...\nuntil gateway reboot success!");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	Context							context;
	UpdateViews						views = new UpdateViews();
	JSONObject						versionInfo = new JSONObject();

	public static void launch(Context context) {
		openActivity(context, CheckUpdateActivity.class);
	}

	private void requestVersion() {
		try {
			JSONObject cloudSending = new JSONObject();
			cloudSending.put("K", account.getFcmToken());
			cloudSending.put("T", "gw_version");
			// Both outcomes close the loading shown in onCreate. Failure text is mapped through
			// getMqttError using context, which onCreate sets before this call.
			NhrApp.getDataStore().sendWithCallback(cloudSending.toString(), new MqttCallbacks.PublishCallback() {
				@Override
				public void onPublishFailure(String failure) {
					dismissLoading();
					showMessageDialog("", DeviceDisplayTables.getMqttError(failure, context));
				}

				@Override
				public void onPublishSuccess(JSONObject pushedInfo) {
					// The reply object replaces the empty default before views.refresh reads V and
					// E.
					versionInfo = pushedInfo;
					dismissLoading();
					views.refresh();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_gateway_update);
		initHeader(getString(R.string.check_gateway_update));
		showCancelableLoading(this);
		context = this;
		requestVersion();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start and is not tied to the version request.
		startNhrService();
	}

}
