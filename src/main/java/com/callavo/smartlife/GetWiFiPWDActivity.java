/*
 * Asks for the password of a Wi-Fi network picked on an earlier screen and passes the result on to
 * gateway internet settings. start stores the network's JSON in the static wifiInfo before
 * launching, and fillData and openGatewaySetting read it later, so start must run before this
 * activity is created. The confirm button is enabled only when the password has at least 8
 * characters. The check runs on setup, on every edit and on resume. Confirming writes the password
 * into wifiInfo, builds the settings object and hands it to the next activity.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class GetWiFiPWDActivity extends BaseActivity {
	/**
	 * Static, so it is shared by every instance and outlives this one; confirm also mutates it
	 * with put.
	 */
	static JSONObject wifiInfo;
	Context context;
	WifiPwdViews views = new WifiPwdViews();

	public static void start(Context context, JSONObject data) {
		wifiInfo = data;
		openActivity(context, GetWiFiPWDActivity.class);
	}

	/**
	 * optString yields an empty string for missing keys, so absent Wi-Fi fields arrive blank; the
	 * WAN, DNS and PPPoE fields are always sent empty.
	 */
	private void openGatewaySetting() {
		JSONObject t = new JSONObject();
		try {
			t.put("Net_Mode",wifiInfo.optString("Net_Mode"));
			t.put("WAN_IP","");
			t.put("Gateway","");
			t.put("MASK","");
			t.put("DNS1","");
			t.put("DNS2","");
			t.put("PPPOE_Name","");
			t.put("PPPOE_Password","");
			t.put("Wifi_Mode",wifiInfo.optString("Wifi_Mode"));
			t.put("Encryp",wifiInfo.optString("Encryp"));
			t.put("SSID",wifiInfo.optString("SSID"));
			t.put("Wifi_Password",wifiInfo.optString("Wifi_Password"));
			t.put("Channel",wifiInfo.optString("Channel"));
			SettingGatewayInternetActivity.launch(context,t);
			// Only reached when no JSONException was thrown, so this screen stays open if building
			// the object fails.
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void updateConfirmButton() {
		if (views != null) {
			// WiFi passwords need at least 8 characters
			if (views.passwordInput.getText().toString().length() >= 8) {
				views.confirmButton.setEnabled(true);
				views.confirmButton.setAlpha(1.0f);
			} else {
				views.confirmButton.setEnabled(false);
				views.confirmButton.setAlpha(0.5f);
			}
		}
	}

	/**
	 * Maps signal strength to an icon: 75 and up gives highest, 50–74 high, 25–49 middle, and
	 * anything lower (including negatives) low; for example, 60 gives the high icon.
	 */
	public int getSignalIcon(int power) {
		if (75 <= power) {
			return R.mipmap.wifi_highest_icon;
		} else if (50 <= power) {
			return R.mipmap.wifi_high_icon;
		} else if (25 <= power) {
			return R.mipmap.wifi_middle_icon;
		} else {
			return R.mipmap.wifi_low_icon;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ADJUST_PAN pans the window so the focused password field stays visible above the
		// keyboard instead of the layout resizing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onCreate(savedInstanceState);
		setContentWithExitButton(R.layout.activity_setting_get_wifi_password, getString(R.string.give_up_setting));
		initTitleOnlyHeader(getString(R.string.wireless_mode));
		// Set before setUp because the listeners bound there launch activities with this context.
		context = this;
		views.setUp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateConfirmButton();
	}

	class WifiPwdViews {
		TextView titleText;
		TextView ssidText;
		ImageView powerLevelImage;
		EditText passwordInput;
		Button confirmButton;
		Button reSelectButton;

		public void setUp() {
			bindViews();
			fillData();
			bindListeners();
		}

		public void bindViews() {
			ssidText = (TextView) findViewById(R.id.ssid);
			titleText = (TextView) findViewById(R.id.input_title);
			powerLevelImage = (ImageView) findViewById(R.id.power_level);
			passwordInput = (EditText) findViewById(R.id.ssid_password);
			reSelectButton = (Button) findViewById(R.id.re_select);
			confirmButton = (Button) findViewById(R.id.confirm);
		}

		public void fillData() {
			// Runs before the text listener is attached, so the initial empty field starts with
			// the button disabled.
			updateConfirmButton();
			showKeyboard(passwordInput);
			String ssid = wifiInfo.optString("SSID");
			String s = titleText.getText().toString();
			// The layout's title text serves as a format string with the SSID as its argument.
			s = String.format(s, ssid);
			titleText.setText(s);
			ssidText.setText(ssid);
			// optInt gives 0 when "power" is missing, which selects the low icon.
			powerLevelImage.setImageResource(getSignalIcon(wifiInfo.optInt("power")));
		}

		public void bindListeners() {
			passwordInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					updateConfirmButton();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			reSelectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SearchWiFiActivity.launch(context);
					finish();
				}
			});
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						showCancelableLoading(context);
						// Stored in the shared wifiInfo first because openGatewaySetting copies
						// Wifi_Password from there.
						wifiInfo.put("Wifi_Password", passwordInput.getText().toString());
						openGatewaySetting();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
