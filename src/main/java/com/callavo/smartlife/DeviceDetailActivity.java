/*
 * Shows one device's detail screen, with live values, a history log, linked controllers, alert
 * state and on/off switches, or, for a gateway, its model, version, network mode and last backup
 * time. onCreate picks the path: a gateway goes through requestGatewayInfo into GatewayHolder, and
 * any other device goes through DetailViewHolder.setup, which finds views, starts polling and
 * calls initWindow to draw rows from the inherited deviceValues map. Switch taps publish small
 * JSON commands to the gateway and lock the main switch icon for a second. Fields such as device,
 * account, refreshPending and pollThread are inherited and shared by both holders and the
 * overridden callbacks.
 */
package com.callavo.smartlife;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callavo.smartlife.bean.ControlLink;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.dialog.AskDialog;
import com.callavo.smartlife.model.DeviceDetailModel;
import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.notice.DeviceDisplayTables;
import com.callavo.smartlife.objs.DataFormatUtil;
import com.callavo.smartlife.util.Logger;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen built on DeviceDetailModel, which calls back into initWindow, showAlert,
 * onDeviceLogsLoaded, setLevel, setPowerState and sendEditedValues as data arrives.
 */
public class DeviceDetailActivity extends DeviceDetailModel {
	String tag = DeviceDetailActivity.class.getSimpleName();
	/**
	 * Assigned in onCreate before any holder runs, because findViews and every getString(context)
	 * call depend on it.
	 */
	Context context;
	DetailViewHolder viewHolder = new DetailViewHolder();
	GatewayHolder gatewayHolder = new GatewayHolder();
	/**
	 * Set while the delete dialog is open or a delete is under way; initWindow returns at once
	 * while it is true, so polling cannot redraw a device that is being removed.
	 */
	boolean deleting = false;

	/**
	 * Builds "title:value unit" from the display tables and the shared number formatter. For
	 * example, cluster "0402" and 23.5 become that cluster's title, a colon, the formatted 23.5,
	 * then its unit name.
	 */
	private String formatValue(String clusterId, double value){
		String display = DeviceDisplayTables.getClusterTitle(clusterId,context) +":";
		display += DataFormatUtil.formatValue(value);
		display += DeviceDisplayTables.getClusterTypeName(clusterId, context);
		return display;
	}
	
	/**
	 * The device and the selection flag go into static fields before the activity starts, so they
	 * must be set by this call and not after launching.
	 */
	public static void launch(Context context, Device d, boolean selected){
		currentDevice = d;
		deviceSelected = selected;
		openActivity(context, DeviceDetailActivity.class);
	}
	
	/**
	 * Publishes a "PM" command whose V is a per-channel code rather than 0/1; setLevel's handlers
	 * pass an even code to turn a channel off and the next odd code to turn it on.
	 */
	private void sendSwitchValue(Integer lv) {
		try {
			JSONObject js = new JSONObject();
			js.put("C", "PM");
			js.put("O", device.getMac_address());
			js.put("K", "0");
			js.put("V", lv);
			NhrApp.getDataStore().publishToGateway(js.toString());
			// Marks the account as being in test mode after any manual switch command.
			account.isTestMode = true;
			// Channel commands also dim and lock the main switch icon, not the channel icons;
			// switchEnableHandler restores it after about one second.
			viewHolder.switchIcon.setAlpha(125);
			viewHolder.switchIcon.setEnabled(false);
			// The one-second wait runs off the UI thread; the view change is handed back through
			// switchEnableHandler.
			new Thread(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	            	try{
	            		Thread.sleep(1000);
	            		Message message = new Message();
	            		message.what = 1;
	            		switchEnableHandler.sendMessage(message);
	            	}catch (Exception e){
	            		e.printStackTrace();
	            	}
	            	Logger.debug("msg","thread out");
	            }
	        }).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same "PM" message as sendSwitchValue, but V is 1 for on and 0 for off, used by the main
	 * switch.
	 */
	private void sendSwitchState(boolean isON) {
		try {
			JSONObject js = new JSONObject();
			js.put("C", "PM");
			js.put("O", device.getMac_address());
			js.put("K", "0");
			int v = isON==false? 0:1;
			js.put("V", v);
			NhrApp.getDataStore().publishToGateway(js.toString());
			account.isTestMode = true;
			// Dims and disables the main switch so repeated taps cannot queue commands before the
			// gateway answers; the thread below re-enables it after one second.
			viewHolder.switchIcon.setAlpha(125);
			viewHolder.switchIcon.setEnabled(false);
			new Thread(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	            	try{
	            		Thread.sleep(1000);
	            		Message message = new Message();
	            		message.what = 1;
	            		switchEnableHandler.sendMessage(message);
	            	}catch (Exception e){
	            		e.printStackTrace();
	            	}
	            	Logger.debug("msg","thread out");
	            }
	        }).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	// Re-enables the main switch once the command delay has passed
	Handler switchEnableHandler = new Handler(){
	    @Override
		public void handleMessage(Message msg) {
	        switch (msg.what) {
					case 1:
						viewHolder.switchIcon.setAlpha(255);
						viewHolder.switchIcon.setEnabled(true);
						break;
			}
        	super.handleMessage(msg);
		}
    };

	/**
	 * Sends a "GI" request; the reply JSON replaces GatewayHolder's data and redraws it, then the
	 * loading dialog is closed.
	 */
	private void requestGatewayInfo() {
		try {
			JSONObject js = new JSONObject();
			js.put("C", "GI");
			NhrApp.getDataStore().requestInfo(js.toString(), new MqttCallbacks.InfoCallback() {
				@Override
				public void onInfo(String resp) {
					// A reply that is not valid JSON is only logged by loadInfo, so the old data
					// stays on screen while the loading dialog still closes.
					gatewayHolder.loadInfo(resp);
					BaseActivity.dismissLoading();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The link section starts hidden and is shown only when there is no device, when the control
	 * type is 0, or when the device is a security device.
	 */
	private void showControlLinks() {
		viewHolder.controlLinkTopLayout.setVisibility(View.GONE);
		if(device == null || device.getControl_type() == 0 || device.isSecurity()){
			try {
				viewHolder.controlLinkTopLayout.setVisibility(View.VISIBLE);
				viewHolder.controlLinkLayout.setVisibility(View.VISIBLE);
				// Clearing first makes the method safe to call repeatedly, since onCreate and
				// initWindow both call it.
				viewHolder.controlLinkLayout.removeAllViews();
				
				// A device without a stored ControlLink, or one whose link list is empty, gets a
				// single "not connected" row instead.
				ControlLink control = device == null ? null : controlLinkStore.getLinkByDeviceId(device.getId());
				if (control == null){
					showNotConnected();
				} else {
					JSONArray js = new JSONArray(control.getLink_device());
					if(js.length()<1){
						showNotConnected();
					}else{
						// Each entry's sensor_pid is looked up in the device manager; unknown ids
						// are skipped with a log line, so a list whose sensors are all unknown
						// leaves the section empty rather than showing "not connected".
						for(int i=0;js.length()>i;i++){
							JSONObject linkObj = js.getJSONObject(i);
							Device s = deviceManager.getDeviceById(linkObj.getLong("sensor_pid"));
							if(s!=null){
								@SuppressLint("InflaterParams")
								LinearLayout container = (LinearLayout) layoutInflater.inflate(R.layout.inflater_device_value_detail, null);
								TextView title = (TextView) container.findViewById(R.id.title_text);
								TextView value = (TextView) container.findViewById(R.id.value_text);

								value.setText(s.getDevice_name());
								value.setGravity(Gravity.LEFT);
								title.setVisibility(View.GONE);
								viewHolder.controlLinkLayout.addView(container);
							}else{
								Logger.debug("msg","------ setControlLink device null");
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inflates one value row, hides its title and divider, and shows the "not connected" string in
	 * the link list.
	 */
	private void showNotConnected(){
		@SuppressLint("InflaterParams")
		LinearLayout container = (LinearLayout) layoutInflater.inflate(R.layout.inflater_device_value_detail, null);
		TextView title = (TextView) container.findViewById(R.id.title_text);
		TextView value = (TextView) container.findViewById(R.id.value_text);

		View dashLine = container.findViewById(R.id.dash_divider);

		value.setText(getString(R.string.not_connect_device));
		value.setGravity(Gravity.LEFT);
		dashLine.setVisibility(View.GONE);
		title.setVisibility(View.GONE);
		viewHolder.controlLinkLayout.addView(container);
	}

	/**
	 * Only control type 0 shows the alert-area profile; the area is rebuilt with a single row
	 * holding the device's profile name.
	 */
	private void refreshProfileArea(){
		if(device.getControl_type()!=0){
			viewHolder.profileLayout.setVisibility(View.GONE);
		}else{
			viewHolder.profileLayout.setVisibility(View.VISIBLE);
			viewHolder.alertAreaLayout.removeAllViews();
			@SuppressLint("InflaterParams")
			LinearLayout container = (LinearLayout) layoutInflater.inflate(R.layout.inflater_device_value_detail, null);
			TextView title = (TextView) container.findViewById(R.id.title_text);
			TextView value = (TextView) container.findViewById(R.id.value_text);
			View dashLine = container.findViewById(R.id.dash_divider);
			
			title.setText(getString(R.string.alert_area));
			value.setText(device.getProfileName());
			dashLine.setVisibility(View.GONE);
			viewHolder.alertAreaLayout.addView(container);
		}
	}

	/**
	 * Holds the gateway-only views and the last "GI" reply; setup must rerun after each new reply
	 * because showInfo reads views that findViews assigns.
	 */
	class GatewayHolder{
		TextView modelText;
		TextView versionText;
		TextView netModeText;
		TextView backupText;
		Button backupButton;
		Button checkUpdateButton;
		

		/**
		 * Starts as an empty object, so optString calls return empty strings until loadInfo
		 * succeeds.
		 */
		JSONObject gatewayInfo = new JSONObject();

		public void setup(){
			findViews();
			showInfo();
			setListeners();
		}

		public void loadInfo(String info){
			try {
				gatewayInfo = new JSONObject(info);
				setup();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void findViews(){
			modelText = (TextView) findViewById(R.id.gw_model);
			versionText = (TextView) findViewById(R.id.gw_ver);
			netModeText = (TextView) findViewById(R.id.gw_net_mode);
			backupText = (TextView) findViewById(R.id.final_backup);
			backupButton = ((Button)findViewById(R.id.backup));
			checkUpdateButton = ((Button)findViewById(R.id.check_update));
			
		}

		public void showInfo(){
			modelText.setText(gatewayInfo.optString("Model"));
			
			versionText.setText(gatewayInfo.optString("Ver"));
			// The gateway version is also copied into the account so other screens can read it.
			account.setGatewayVersion(gatewayInfo.optString("Ver"));
			netModeText.setText(gatewayInfo.optString("NetMode"));
			String backup_time = gatewayInfo.optString("BK_Time");
			// An empty or missing BK_Time means no backup has been made; otherwise the same key is
			// reread as a long and formatted as Unix time.
			if(backup_time.length()<1){
				backup_time = getString(R.string.not_backup);
			}else{
				backup_time = DataFormatUtil.formatUnixTime(gatewayInfo.optLong("BK_Time"));
			}
			backupText.setText(backup_time);
		}

		public void setListeners(){
			// Each setup call replaces these listeners, so a redraw after a new reply does not
			// stack handlers.
			backupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						BaseActivity.showCancelableLoading(context);
						JSONObject js = new JSONObject();
						// Sends a backup request ("RE" with mode "BK"), then asks for gateway info
						// again so the backup time shown gets refreshed.
						js.put("C","RE");
						js.put("M","BK");
						NhrApp.getDataStore().publishToGateway(js.toString());
						requestGatewayInfo();
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
			checkUpdateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckUpdateActivity.launch(context);
				}
			});
		}
	}
	
	/**
	 * View references for the non-gateway detail screen; setup finds them, draws the device and
	 * wires listeners, and it runs again when an alert is released.
	 */
	class DetailViewHolder {
		ImageView switchIcon;
		ImageView switchCh1Icon;
		ImageView switchCh2Icon;
		ImageView switchCh3Icon;
		TextView batteryText;
		TextView alertNotReleasedText;
		TextView macAddressText;
		TextView linkQualityText;
		TextView upLimitText;
		TextView downLimitText;
		LinearLayout deviceValueLayout;
		LinearLayout deviceLogLayout;
		LinearLayout switchLayout;
		LinearLayout switchCh1Layout;
		LinearLayout switchCh2Layout;
		LinearLayout switchCh3Layout;
		LinearLayout alertLayout;
		LinearLayout batteryLayout;
		LinearLayout alertAreaLayout;
		LinearLayout profileLayout;
		LinearLayout controlLinkTopLayout;
		LinearLayout controlLinkLayout;
		LinearLayout mainSwitchLayout;
		LinearLayout mainTempLimitLayout;
		SwipeRefreshLayout refreshLayout;
		Button alertButton;
		Button deleteButton;

		public void setup(){
			findViews();
			showDeviceInfo();
			setListeners();
		}

		public void findViews(){
			refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
			// The shared layoutInflater is assigned here, so setup must run before anything
			// inflates rows (showControlLinks, refreshProfileArea, onDeviceLogsLoaded); context must
			// already be set.
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			switchIcon = (ImageView) findViewById(R.id.switch_icon);
			switchCh1Icon = (ImageView) findViewById(R.id.switch_ch1_icon);
			switchCh2Icon = (ImageView) findViewById(R.id.switch_ch2_icon);
			switchCh3Icon = (ImageView) findViewById(R.id.switch_ch3_icon);
			batteryText = (TextView) findViewById(R.id.battery_status);
			alertNotReleasedText = (TextView) findViewById(R.id.alert_not_released);
			deviceValueLayout = (LinearLayout) findViewById(R.id.device_value_layout);
			deviceLogLayout = (LinearLayout) findViewById(R.id.device_log_layout);
			switchLayout = (LinearLayout) findViewById(R.id.switch_layout);
			switchCh1Layout = (LinearLayout) findViewById(R.id.switch_ch1_layout);
			switchCh2Layout = (LinearLayout) findViewById(R.id.switch_ch2_layout);
			switchCh3Layout = (LinearLayout) findViewById(R.id.switch_ch3_layout);
			alertLayout = (LinearLayout) findViewById(R.id.alert_layout);
			batteryLayout = (LinearLayout) findViewById(R.id.battery_layout);
			alertAreaLayout = (LinearLayout) findViewById(R.id.alert_area_layout);
			profileLayout = (LinearLayout) findViewById(R.id.profile_layout);
			controlLinkLayout = (LinearLayout)findViewById(R.id.control_link_layout);
			controlLinkTopLayout = (LinearLayout)findViewById(R.id.control_link_layout_top);
			mainSwitchLayout = (LinearLayout) findViewById(R.id.main_switch_layout);
			mainTempLimitLayout = (LinearLayout) findViewById(R.id.main_temp_limit);
			upLimitText = (TextView) findViewById(R.id.edit_uplimit);
			downLimitText = (TextView) findViewById(R.id.edit_downlimit);
			macAddressText = (TextView) findViewById(R.id.device_macaddress);
			linkQualityText = (TextView) findViewById(R.id.link_qality);
			deleteButton = (Button) findViewById(R.id.del_device);
			alertButton = ((Button)findViewById(R.id.alert_button));
		}

		/**
		 * The switch and alert sections are hidden here and shown later by setPowerState, setLevel
		 * or showAlert once data calls for them.
		 */
		public void showDeviceInfo(){
			mainSwitchLayout.setVisibility(View.GONE);

			int qv = device.getLink_quality();
			// A negative link quality means no test has run; otherwise the format string receives
			// an empty first argument and the number.
			if(qv < 0){
				linkQualityText.setText(getString(R.string.not_test_quality));
			}else{
				linkQualityText.setText(String.format(getString(R.string.link_qality),"",qv));
			}

			macAddressText.setText(device.getMac_address());
			// Polling starts on every setup call, including the one made after an alert is
			// released; finish stops the thread.
			startPolling();
			alertLayout.setVisibility(View.GONE);
			initWindow();
		}

		public void setListeners(){
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Pull-to-refresh reloads logs with false, while onCreate's first load passes
					// true; onDeviceLogsLoaded stops the spinner.
					refreshLayout.setRefreshing(true);
					refreshDeviceLogs(false);
				}
			});

			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is raised as soon as the dialog opens, not on confirm, so no redraw
					// happens while the user decides; onCancel clears it.
					deleting = true;
					new AskDialog(context, "", getString(R.string.delete_device_str), new AskDialog.AskListener() {
						@Override
						public void onConfirm() {
							try{
								BaseActivity.showCancelableLoading(context);
								JSONObject js = new JSONObject();
								// Publishes a "DD" delete carrying the MAC address under "M", then
								// calls the inherited sendRemove.
								js.put("C","DD");
								js.put("M",device.getMac_address());
								NhrApp.getDataStore().publishToGateway(js.toString());
								sendRemove();
							}catch (Exception e){
								e.printStackTrace();
							}
						}

						@Override
						public void onCancel() {
							deleting = false;
						}
					}).show();
				}
			});
			// The gateway's own device entry cannot be deleted from this screen, so its delete
			// button is hidden.
			if(device.getMac_address().equals(account.getGatewayMac())){
				deleteButton.setVisibility(View.GONE);
			} else {
				deleteButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void finish() {
		// Clearing running and interrupting the poll thread ends the polling loop before the
		// activity goes away; the null check covers screens where polling never started.
		running = false;
		dismissLoading();
		if (pollThread != null) {
			pollThread.interrupt();
			pollThread = null;
		}
		super.finish();
	}
	
	@Override
	public void initWindow( ) {
		// No redraw while a delete is pending or running.
		if(deleting) return;

		showControlLinks();
		refreshProfileArea();

		viewHolder.upLimitText.setText(viewHolder.batteryText.getText().toString());
		// The value area is rebuilt from scratch on every call; the LinkQ entry is skipped here
		// because link quality is shown on its own line.
		viewHolder.deviceValueLayout.removeAllViews();
		
		if(deviceValues!=null && deviceValues.size()>0){
			Iterator iterator = deviceValues.keySet().iterator();
			while(iterator.hasNext()){
				Object key = iterator.next();
				if(!key.equals("LinkQ")){
					String clusterKey = (String) key;
					LinearLayout container = createValueRow(clusterKey);
					if(container!=null){
						int num = viewHolder.deviceValueLayout.getChildCount();
						// Temperature and humidity rows are always inserted at index 0, so they
						// end up above every other row. With keys seen in the order 0006, 0402,
						// 0405, the list grows to [0006], then [0402, 0006], then [0405, 0402,
						// 0006].
						if(clusterKey.equals("0402") || clusterKey.equals("0405")){//Temp,Humidity
							num=0;
						}
						viewHolder.deviceValueLayout.addView(container, num);
					}
				}
			}
		}

		// If no row was added, whether the map was null, empty or held only LinkQ, a centered "no
		// data" line is shown.
		if(viewHolder.deviceValueLayout.getChildCount()==0) {
			TextView t = createValueText();
			t.setGravity(Gravity.CENTER_HORIZONTAL);
			t.setText(getString(R.string.not_find_data));
			viewHolder.deviceValueLayout.addView(t);
		}
		
		// An alert flag with no 0500 value still shows the alert section, using status "0", which
		// offers the release button.
		if(device.isAlert() && !deviceValues.containsKey("0500")){
			showAlert("0");
		}
		// Until a switch update has arrived (refreshPending) a selected device shows its main
		// switch drawn as off.
		if(!refreshPending && deviceSelected){
			setPowerState(false);
		}
		// Device types in the default-name table get fixed limits of 20 and 10 that are shown in
		// the limit fields.
		if(Arrays.asList(DeviceDisplayTables.defaultNames).contains(device.getDevice_type())){
			upLimitValue = "20";
			downLimitValue = "10";
			sendEditedValues(upLimitValue, downLimitValue);
		}
	}
	
	boolean skipBackPress;

	@Override
	public void onBackPressed() {
		// When the flag is set, one back press is consumed and the flag cleared; the next press
		// closes the screen as usual.
		if(skipBackPress ==true){
			skipBackPress = false;
		}else{
			super.onBackPressed();
		}
	}



	@Override
	public void showAlert(String alert_status) {
		if(device.isAlert()){
			// Type "90" devices show the alert section without the main switch row.
			if(!currentDevice.getDevice_type().equals("90")){
				viewHolder.mainSwitchLayout.setVisibility(View.VISIBLE);
			}
			viewHolder.alertLayout.setVisibility(View.VISIBLE);
			account.getString("alert_status");
			// Status "3" shows the "not released" text and hides the release button; any other
			// status shows the button.
			if(alert_status.equals("3")){
				viewHolder.alertNotReleasedText.setVisibility(View.VISIBLE);
				viewHolder.alertButton.setVisibility(View.GONE);
			}else{
				viewHolder.alertNotReleasedText.setVisibility(View.GONE);
				viewHolder.alertButton.setVisibility(View.VISIBLE);
				viewHolder.alertButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Releasing clears the flag, saves the device, and reruns setup, which
						// redraws the screen and calls startPolling again.
						device.setAlert(false);
						deviceManager.updateDevice(device);
						viewHolder.setup();
					}
				});
			}
		}
	}

	@Override
	public void onDeviceLogsLoaded(JSONArray jsonArray) {
		viewHolder.refreshLayout.setRefreshing(false);
		Logger.info(tag, "get jsonArrayLog:" + jsonArray);
		dismissLoading();
		// Logs can arrive before views exist (for example on the gateway path), so the method
		// stops there after clearing the spinner and loading dialog.
		if (viewHolder.deviceLogLayout == null){
			return;
		}
		viewHolder.deviceLogLayout.removeAllViews();
		if(jsonArray.length() == 0){
			TextView t = createValueText();
			t.setGravity(Gravity.CENTER_HORIZONTAL);
			t.setText(getString(R.string.not_find_data));
			viewHolder.deviceLogLayout.addView(t);
		} else {
			for(int i = 0;i<jsonArray.length();i++){
				LinearLayout container = (LinearLayout) layoutInflater.inflate(R.layout.inflater_device_value_detail, null);
				TextView title = (TextView) container.findViewById(R.id.title_text);
				TextView value = (TextView) container.findViewById(R.id.value_text);
				JSONObject j = null;
				try {
					j = jsonArray.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Spaces in the timestamp become line breaks so the date and time stack in the
				// title column.
				title.setText(j.optString("T").replace(" ", "\n"));
				String I = j.optString("I");
				double val = j.optDouble("V");
				// Value text depends on the cluster id in "I": on/off style clusters compare V
				// with 1.0, 0500 treats 3.0 as triggered, battery "B" treats 0 as normal, an empty
				// id gives a blank value, and any other id goes through formatValue.
				switch(I){
					case "0006":
						if(1.0 == val){
							value.setText((context.getString(R.string.enabled)));
						} else {
							value.setText((context.getString(R.string.disabled)));
						}
						break;
					case "0500":
						if(3.0 == val){
							value.setText((context.getString(R.string.alert_trigger)));
						}else{
							value.setText((context.getString(R.string.alert_clear)));
						}
						break;
					case "FF00":
						value.setText(context.getString(R.string.cluster_title_FF00));
						break;
					case "FF01":
						value.setText(context.getString(R.string.cluster_title_FF01));
						break;
					case "FF02":
						value.setText(context.getString(R.string.cluster_title_FF02));
						break;
					case "FF03":
						if(1.0 == val){
							value.setText(context.getString(R.string.cluster_title_FF03_ON));
						} else {
							value.setText(context.getString(R.string.cluster_title_FF03_OFF));
						}
						break;
					case "FF04":
						if(1.0 == val){
							value.setText(context.getString(R.string.cluster_title_FF04_ON));
						} else {
							value.setText(context.getString(R.string.cluster_title_FF04_OFF));
						}
						break;
					case "FF05":
						if(1.0 == val){
							value.setText(context.getString(R.string.cluster_title_FF05_ON));
						} else {
							value.setText(context.getString(R.string.cluster_title_FF05_OFF));
						}
						break;
					case "FF06":
						value.setText(context.getString(R.string.cluster_title_FF06));
						break;
					case "FF07":
						if(1.0 == val){
							value.setText(context.getString(R.string.cluster_title_FF07_ON));
						} else {
							value.setText(context.getString(R.string.cluster_title_FF07_OFF));
						}
						break;
					case "B":
						if(val==0){
							value.setText(context.getString(R.string.power_normal));
						}else{
							value.setText(context.getString(R.string.power_low));
						}
						break;
					case "":
						value.setText("");
						break;
					default:
						value.setText(formatValue(I,val));
				}
				viewHolder.deviceLogLayout.addView(container);
			}
		}
	}

	@Override
	public void sendEditedValues(String upLimitValue, String downLimitValue) {
		viewHolder.mainTempLimitLayout.setVisibility(View.VISIBLE);
		if(!upLimitValue.isEmpty()){
			viewHolder.upLimitText.setText(upLimitValue);
		}
		if(!downLimitValue.isEmpty()){
			viewHolder.downLimitText.setText(downLimitValue);
		}
	}


	@Override
	public void setLevel(Integer level){
		int onIcon = R.mipmap.switch_on;
		int offIcon = R.mipmap.switch_off;
		viewHolder.mainSwitchLayout.setVisibility(View.VISIBLE);
		viewHolder.switchCh1Layout.setVisibility(View.VISIBLE);
		viewHolder.switchCh2Layout.setVisibility(View.VISIBLE);
		viewHolder.switchCh3Layout.setVisibility(View.VISIBLE);
		// Marks that the device reported real switch state, so initWindow stops forcing the main
		// switch to off.
		refreshPending = true;
		// Each channel's tag holds its on/off state, read back by the click handler
		viewHolder.switchCh1Icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		viewHolder.switchCh1Icon.setImageResource(level%4>1?onIcon:offIcon);
		viewHolder.switchCh1Icon.setTag(level%4>1);
		viewHolder.switchCh1Icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the state before the tap; the icon and tag flip first, then the
				// command for the new state is sent, 3 to turn channel 1 on and 2 to turn it off.
				boolean nowOn = Boolean.valueOf(viewHolder.switchCh1Icon.getTag().toString());
				viewHolder.switchCh1Icon.setTag(!nowOn);
				if(nowOn){
					viewHolder.switchCh1Icon.setImageResource(R.mipmap.switch_off);
				}else{
					viewHolder.switchCh1Icon.setImageResource(R.mipmap.switch_on);
				}
				sendSwitchValue(nowOn?2:3);
			}
		});
		viewHolder.switchCh2Icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		viewHolder.switchCh2Icon.setImageResource(level%2>0?onIcon:offIcon);
		viewHolder.switchCh2Icon.setTag(level%2>0);
		viewHolder.switchCh2Icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean nowOn = Boolean.valueOf(viewHolder.switchCh2Icon.getTag().toString());
				viewHolder.switchCh2Icon.setTag(!nowOn);
				if(nowOn){
					viewHolder.switchCh2Icon.setImageResource(R.mipmap.switch_off);
				}else{
					viewHolder.switchCh2Icon.setImageResource(R.mipmap.switch_on);
				}
				sendSwitchValue(nowOn?0:1);
			}
		});
		viewHolder.switchCh3Icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		viewHolder.switchCh3Icon.setImageResource(level%8>3?onIcon:offIcon);
		viewHolder.switchCh3Icon.setTag(level%8>3);
		viewHolder.switchCh3Icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean nowOn = Boolean.valueOf(viewHolder.switchCh3Icon.getTag().toString());
				viewHolder.switchCh3Icon.setTag(!nowOn);
				if(nowOn){
					viewHolder.switchCh3Icon.setImageResource(R.mipmap.switch_off);
				}else{
					viewHolder.switchCh3Icon.setImageResource(R.mipmap.switch_on);
				}
				sendSwitchValue(nowOn?4:5);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context must be set before viewHolder.setup, because findViews gets the inflater
		// service from it.
		context = this;
		// The inherited editViews are set up on both paths.
		editViews.setUp();
		if(isGateway) {
			showCancelableLoading(this);
			requestGatewayInfo();
		}else{
			// showControlLinks and refreshProfileArea already run inside setup through initWindow;
			// calling them again here clears and rebuilds the same sections.
			viewHolder.setup();
			showControlLinks();
			refreshProfileArea();
			refreshDeviceLogs(true);
		}
	}

	@Override
	public void setPowerState(boolean isON) {
		viewHolder.mainSwitchLayout.setVisibility(View.VISIBLE);
		viewHolder.switchLayout.setVisibility(View.VISIBLE);
		refreshPending = true;
		viewHolder.switchIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		viewHolder.switchIcon.setImageResource(isON?R.mipmap.switch_on:R.mipmap.switch_off);
		viewHolder.switchIcon.setTag(isON);
		viewHolder.switchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean nowOn = Boolean.valueOf(viewHolder.switchIcon.getTag().toString());
				viewHolder.switchIcon.setTag(!nowOn);
				if(nowOn){
					viewHolder.switchIcon.setImageResource(R.mipmap.switch_off);
				}else{
					viewHolder.switchIcon.setImageResource(R.mipmap.switch_on);
				}
				sendSwitchState(nowOn==false? true:false);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The background service is started on every onStart, so returning to the screen starts it
		// again.
		startNhrService();
	}
}
