/*
 * Abstract detail-screen activity for the device held in the static currentDevice. onCreate
 * chooses the gateway or regular layout and parses the device's values. startPolling runs a thread
 * that reloads the device from DeviceModel every 32 ticks and signals uiHandler, which calls the
 * subclass's initWindow unless an edit is open. EditViews reuses one input for the name and two
 * limits, selected by editMode. Confirming saves the name locally or passes a numeric limit to
 * sendEditedValues, and then commitRename sends the name to the gateway or the device.
 */
package com.callavo.smartlife.model;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callavo.smartlife.BaseActivity;
import com.callavo.smartlife.NhrApp;
import com.callavo.smartlife.R;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.notice.AppSettings;
import com.callavo.smartlife.notice.DeviceDisplayTables;
import com.callavo.smartlife.objs.DataFormatUtil;
import com.callavo.smartlife.util.Logger;
import com.callavo.smartlife.views.ByteLimitWatcher;
import com.callavo.smartlife.views.KeyBoardLinearLayout;
import com.callavo.smartlife.views.listener.KeyboardHideListener;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceDetailModel extends BaseActivity {
    private String tag = DeviceDetailModel.class.getSimpleName();

    /**
     * Must be set before the activity is created; onCreate reads its MAC address and
     * createValueRow reads its device type.
     */
    public static Device currentDevice;
    public static boolean deviceSelected = false;

    public Device device;
    protected String macAddress;
    protected DeviceModel deviceManager;
    protected ControlLinkStore controlLinkStore;
    protected ProfileModel profileModel;
    protected LayoutInflater layoutInflater;
    Context context;
    /**
     * Cluster key to value map from DataFormatUtil.parseProperties; the poll thread replaces it on
     * every reload, and createValueRow reads it.
     */
    protected Map deviceValues;
    protected String upLimitValue;
    protected String downLimitValue;
    /**
     * Upper bound on the entries kept by filterDeviceLogs.
     */
    final int maxLogCount = 6;

    /**
     * Loop condition of the poll thread; finish clears it so the loop ends.
     */
    protected boolean running = true;
    protected Thread pollThread;
    protected Handler uiHandler;
    /**
     * Sleep per poll tick. Because a reload happens once count passes 30, the device is re-read
     * about every 32 × 100 ms = 3.2 s.
     */
    protected static Long refreshIntervalMs = 100L;
    protected boolean refreshPending = false;
    /**
     * Any link status other than 0 counts as linked.
     */
    protected boolean linked = false;
    /**
     * Set in onCreate when this device's MAC equals the account's gateway MAC. It removes the
     * limit editors and routes renames through gw_rename.
     */
    protected boolean isGateway = false;
    /**
     * True while the edit layout is open. The UI handler skips initWindow while it is set, and
     * back presses only clear it.
     */
    protected boolean editing = false;
    /**
     * 0 edits the name, 1 the upper limit and 2 the lower limit; the confirm button reads it to
     * decide what the input holds.
     */
    protected int editMode = 0;
    DeviceLogStore deviceLogStore;

    /**
     * Must have setUp called after setContentView, because its views are looked up in the activity
     * layout.
     */
    protected EditViews editViews = new EditViews();

    public DeviceDetailModel() {}

    /**
     * Receives at most maxLogCount entries for this device, on the thread behind handler; the
     * array may be empty.
     */
    public abstract void onDeviceLogsLoaded(JSONArray results);
    /**
     * Called with one numeric value and an empty string for the side that was not edited.
     */
    public abstract void sendEditedValues(String upValue, String downValue);
    public abstract void showAlert(String value);
    public abstract void setPowerState(boolean powerIsOn);
    public abstract void setLevel(Integer value);

    /**
     * Filters on the thread behind handler, so onDeviceLogsLoaded runs there too.
     */
    private void filterDeviceLogs(final JSONArray response) {
        // Posts to the inherited handler, not to uiHandler from createHandler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(tag, "device array:" + response.toString());
                Logger.debug(tag, "device device name:" + macAddress);
                JSONArray deviceLogs = new JSONArray();
                for (int i = 0; i < response.length(); i++) {
                    // An unreadable entry leaves this empty object, whose "M" defaults to "", so
                    // it is skipped unless macAddress is itself empty.
                    JSONObject entry = new JSONObject();
                    try {
                        entry = response.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // "M" carries the entry's MAC, compared with this screen's macAddress.
                    String mac = entry.optString("M", "");
                    if (macAddress.equals(mac)) {
                        // Matching entries whose "I" is "B" are not kept. For example, with ten
                        // matches of which two are "B", the first six others are kept.
                        if (!entry.optString("I").equals("B")) {
                            deviceLogs.put(entry);
                        }
                        // Stops after maxLogCount (6) kept entries; later matches are not
                        // looked at.
                        if (maxLogCount <= deviceLogs.length()) {
                            break;
                        }
                    }
                }

                // Called even when nothing matched, with an empty array.
                onDeviceLogsLoaded(deviceLogs);

                Logger.debug(tag, "device Jarray list:" + response.length() + " sort list:" + deviceLogs.length());
            }
        });
    }

    /**
     * Loads the device logs, from the store directly or through a sync, and filters them for this device.
     * @param fromStore true to read the stored logs directly, false to sync them first
     */
    public void refreshDeviceLogs(boolean fromStore) {
        // Created on first use with the context assigned in onCreate.
        if (null == deviceLogStore) {
            deviceLogStore = new DeviceLogStore(context);
        }
        if (fromStore) {
            // The stored logs are read and filtered at once. The sync path filters only when its
            // callback delivers the logs.
            filterDeviceLogs(deviceLogStore.getLogs(""));
        } else {
            deviceLogStore.syncLogs("", new DeviceLogStore.LogCallback() {
                @Override
                public void onLogs(JSONArray logs) {
                    filterDeviceLogs(logs);
                }
            });
        }
    }

    /**
     * Builds a value row for the given cluster key; alert, on/off and "FFFF" keys give no row
     * @param key cluster key
     * @return the inflated row, or null
     */
    protected LinearLayout createValueRow(String key) {
        LinearLayout linearLayout = null;
        Logger.info(tag, "0500 alert:" + deviceValues.get(key));

        switch (key) {
            case "0500":
                // Alert key: the value goes to showAlert and no row is built, so null is returned.
                showAlert((String)deviceValues.get(key));
                break;
            case "0006":
                // Type "A5" gets the raw integer as a level; other types map 1 to on and any other
                // number to off. A non-numeric value throws NumberFormatException out of this
                // method.
                if ("A5".equals(currentDevice.getDevice_type().toString())) {
                    int plug = Integer.parseInt(deviceValues.get(key).toString());
                    setLevel(plug);
                } else {
                    setPowerState(Integer.parseInt(deviceValues.get(key).toString()) == 1);
                }
                break;
            // Key "B" shows a power state when link status is 1: "0" is normal and any other value
            // is low; otherwise it shows disconnected.
            case "B":
                linearLayout = (LinearLayout) layoutInflater.inflate(
                    R.layout.inflater_device_value_detail, null);
                TextView title = (TextView) linearLayout.findViewById(R.id.title_text);
                TextView value = (TextView) linearLayout.findViewById(R.id.value_text);
                title.setText(DeviceDisplayTables.getClusterTitle(key, context));
                if (1 == device.getLink_status()) {
                    value.setText(deviceValues.get(key).equals("0") ? getString(R.string.power_normal) : getString(R.string.power_low));
                } else {
                    value.setText(getString(R.string.disconnect));
                }
                break;
            // "FFFF" builds no row, so null is returned.
            case "FFFF":
                break;
            default:
                // Title comes from the cluster table; the value is followed by a space and the
                // cluster's type name.
                linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.inflater_device_value_detail, null);
                TextView model_name = (TextView) linearLayout.findViewById(R.id.title_text);
                TextView model_value = (TextView) linearLayout.findViewById(R.id.value_text);
                model_name.setText(DeviceDisplayTables.getClusterTitle(key, context));
                model_value.setText((String) deviceValues.get(key) + " " + DeviceDisplayTables.getClusterTypeName(key, context));
                break;
        }
        return linearLayout;
    }

    @Override
    public void finish() {
        // Cleared before the interrupt because the poll loop catches InterruptedException and
        // keeps going while running is true.
        running = false;
        dismissLoading();
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
        super.finish();
    }

    public abstract void initWindow();

    /**
     *  To update device information in a new thread
     */
    protected void startPolling() {
        // The handler must exist before the thread can send to it. Handler() binds to the calling
        // thread's looper, so call this from the main thread.
        createHandler();
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                while (running) {
                    // The test-mode flag resets the tick count once and is consumed.
                    if (AppSettings.isTestMode) {
                        count = 0;
                        AppSettings.isTestMode = false;
                    }
                    try {
                        Thread.sleep(refreshIntervalMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    refreshPending = false;
                    // Post-increment: a reload happens on the tick where count was 31, the 32nd
                    // tick since the last reset.
                    if (count++ > 30) {
                        count = 0;
                        device = deviceManager.getDeviceByMac(macAddress);
                        Logger.debug("msg", "== update ==");
                        // A missing device or type "00" ends the thread for good, and no further
                        // refreshes happen on this screen.
                        if (device == null || device.getDevice_type().equals("00")) {
                            Logger.debug("msg", "device is null");
                            break;
                        }
                        deviceValues = DataFormatUtil.parseProperties(device.getDevice_value());
                        // The empty message is only a signal; the data travels through the shared
                        // fields device and deviceValues.
                        uiHandler.sendMessage(new Message());
                    }
                }
            }
        });
        pollThread.start();
    }

    protected void createHandler() {
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Refreshes during an edit are skipped, not deferred; the next one comes with a
                // later poll.
                if (!editing) {
                    initWindow();
                    if(AppSettings.isOfflineMode) {
                    }
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Back first only clears the edit flag; a second press leaves the screen.
        if(editing) {
            editing = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // With no selected device, macAddress and context stay unset and the placeholder below
            // is used.
            if(currentDevice != null) {
                macAddress = currentDevice.getMac_address();
                context = this;
                deviceManager = DeviceModel.getInstance(context);
                device = deviceManager.getDeviceByMac(macAddress);
                if(account.getGatewayMac().equals(macAddress)) {
                    isGateway = true;
                    setContentView(R.layout.activity_device_detail_gateway);
                } else {
                    setContentView(R.layout.activity_device_detail);
                }
            } else {
                setContentView(R.layout.activity_device_detail);
                Logger.debug("msg", "------- DeviceDetailModel device null");
            }
        } catch(Exception e) {
            setContentView(R.layout.activity_device_detail);
            Logger.debug("msg", "------ DeviceDetailModel onCreate err");
            e.printStackTrace();
        }
        if(device != null) {

            initHeader(getString(R.string.device_info));
            deviceValues = DataFormatUtil.parseProperties(device.getDevice_value());
            linked = device.getLink_status() != 0;
            controlLinkStore = ControlLinkStore.getInstance(context);
            profileModel = ProfileModel.getInstance(context);
        } else {
            // Placeholder device so later code has fields to read: name "NA", cluster "0500",
            // value "00", type "00".
            device = new Device();
            device.setDevice_name("NA");
            device.setCluster_id("0500");
            device.setDevice_value("00");
            device.setControl_type(1);
            device.setDevice_type("00");
            device.setMac_address("0000000000000000");
            deviceValues = DataFormatUtil.parseProperties("00");
            linked = false;
            controlLinkStore = ControlLinkStore.getInstance(context);
            profileModel = ProfileModel.getInstance(context);
        }
    }

    /**
     * White text view built in code; setTextSize with a bare number is in sp.
     */
    protected TextView createValueText() {
        TextView valueText = new TextView(context);
        valueText.setTextColor(Color.parseColor("#FFFFFF"));
        valueText.setTextSize(16);
        return valueText;
    }

    /**
     * Publishes an "SN" command with this MAC and the current device name; a JSON error is only
     * printed.
     */
    protected void sendDeviceRename() {
        try {
            JSONObject remoteControlJson = new JSONObject();
            remoteControlJson.put("C", "SN");
            remoteControlJson.put("M", macAddress);
            remoteControlJson.put("NA", device.getDevice_name());
            NhrApp.getDataStore().publishToGateway(remoteControlJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an "AR" command through requestResult. Success dismisses the loading indicator and
     * finishes the activity; failure only dismisses it.
     */
    protected void sendRemove() {
        try {
            JSONObject remoteControlJson = new JSONObject();
            remoteControlJson.put("C", "AR");

            NhrApp.getDataStore().requestResult(remoteControlJson.toString(), new MqttCallbacks.ResultCallback() {
                @Override
                public void onSuccess() {
                    dismissLoading();
                    finish();
                }

                @Override
                public void onFailure() {
                    dismissLoading();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Header and inline editor views. One EditText, editNameInput, serves the name and both
     * limits, and editMode tells the confirm handler which one it holds.
     */
    public class EditViews {
        ImageView deviceIcon;
        ImageView upLimitIcon;
        ImageView downLimitIcon;
        ImageView editNameIcon;
        public TextView deviceNameText;
        public TextView deviceNameUserText;
        public KeyBoardLinearLayout editLayout;
        public EditText editNameInput;
        Button alertButton, confirmButton;

        /**
         * findViews must run first, because bindViews and bindListeners use the views it looks up.
         */
        public void setUp() {
            findViews();
            bindViews();
            bindListeners();
        }

        public void findViews() {
            // Also sets the outer layoutInflater that createValueRow uses, so setUp must run
            // before rows are built.
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            deviceIcon = (ImageView) findViewById(R.id.device_icon);
            editNameIcon = (ImageView) findViewById(R.id.edit_device_name_icon);
            upLimitIcon = (ImageView) findViewById(R.id.edit_uplimit_icon); //up limit
            downLimitIcon = (ImageView) findViewById(R.id.edit_downlimit_icon); //down limit
            deviceNameText = (TextView) findViewById(R.id.device_name);
            deviceNameUserText = (TextView) findViewById(R.id.device_name_user);
            editLayout = (KeyBoardLinearLayout) findViewById(R.id.edit_layout);
            alertButton = (Button) findViewById(R.id.alert_button);
            confirmButton = (Button) findViewById(R.id.edit_confirm);
            editNameInput = (EditText) findViewById(R.id.edit_device_name);
        }

        public void bindViews() {
            editLayout.setVisibility(View.GONE);
            deviceNameUserText.setText(device.getDevice_name());
            // The input starts with the current name, so opening the name editor shows it.
            editNameInput.setText(deviceNameUserText.getText().toString());
            hideKeyboard(editNameInput);

            deviceNameText.setText(DeviceDisplayTables.getDeviceTypeName(
                device.getDevice_type(), context));
            deviceIcon.setImageResource(DeviceDisplayTables.getIconResId(device.getDevice_type()));
        }

        public void bindListeners() {
            editNameIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The input already holds the name here, because bindViews and commitRename
                    // reset it to the shown name.
                    editMode = 0;
                    editing = true;
                    editLayout.setVisibility(View.VISIBLE);
                    editNameInput.setSelection(editNameInput.getText().toString().length());
                    showKeyboard(editNameInput);
                }
            });

            // Gateways get no listeners on the limit icons.
            if (!isGateway) {
                upLimitIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editMode = 1;
                        editing = true;
                        editLayout.setVisibility(View.VISIBLE);
                        // The subclass must set upLimitValue before this tap, since its length is
                        // read for the cursor.
                        editNameInput.setText(upLimitValue);
                        editNameInput.setSelection(upLimitValue.length());
                        showKeyboard(editNameInput);
                    }
                });

                downLimitIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editMode = 2;
                        editing = true;
                        editLayout.setVisibility(View.VISIBLE);
                        editNameInput.setText(downLimitValue);
                        editNameInput.setSelection(downLimitValue.length());
                        showKeyboard(editNameInput);
                    }
                });
            }

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cleared before parsing, so a rejected limit still leaves edit mode.
                    editing = false;
                    String value = editNameInput.getText().toString().trim();
                    try {
                    if (editMode == 0) {
                        // An empty or blank name falls back to the device type's display name
                        // shown in deviceNameText.
                        if (value.length() < 1) {
                            value = deviceNameText.getText().toString();
                        }
                        deviceNameUserText.setText(value);
                        device.setDevice_name(value);
                        // Saved locally before commitRename sends the name out.
                        deviceManager.updateDevice(device);
                    } else if(1 == editMode) {
                        // only checks that the value is numeric
                        Integer.parseInt(value);
                        sendEditedValues(value, "");
                    } else if (2 == editMode) {
                        // A non-numeric value throws here, so nothing is sent.
                        Integer.parseInt(value);
                        sendEditedValues("", value);
                    }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Runs in every mode, so confirming a limit also resends the current name and
                    // resets the input to it.
                    commitRename();
                }
            });
            // Dismissing the keyboard discards the typed text: commitRename resets the input to
            // the shown name and resends that name.
            editLayout.setOnSoftKeyboardHideListener(new KeyboardHideListener() {
                @Override
                public void onKeyboardHide() {
                    editing = false;
                    commitRename();
                }
            });
            editNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if (i == EditorInfo.IME_ACTION_DONE) {
                        // The Done key acts as confirm; returning false leaves the IME's default
                        // handling in place.
                        confirmButton.performClick();
                    }
                    return false;
                }
            });
            editNameInput.addTextChangedListener(new ByteLimitWatcher(12));
        }
    }

    /**
     * Hides the editor, restores the input to the shown name, sends that name and closes the
     * keyboard. Both confirm and keyboard hide end here.
     */
    private void commitRename() {
        editViews.editLayout.setVisibility(View.GONE);
        editViews.editNameInput.setText(editViews.deviceNameUserText.getText().toString());
        Logger.debug("msg", "do rename:" + editViews.deviceNameUserText.getText().toString());
        sendRename();
        hideKeyboard(editViews.editNameInput);
    }

    private void sendRename() {
        try {
            // Gateway rename is a "gw_rename" request with the account name, gateway MAC, new name
            // and FCM token, shown under a cancelable loading indicator. On failure a message
            // mapped from the result code is shown.
            if (isGateway) {
                Logger.debug("msg", "do rename gateway");
                showCancelableLoading(context);
                JSONObject remoteControlJson = new JSONObject();
                remoteControlJson.put("T", "gw_rename");
                remoteControlJson.put("A", account.getUserName());
                remoteControlJson.put("G", account.getGatewayMac());
                remoteControlJson.put("N", device.getDevice_name());
                remoteControlJson.put("K", account.getFcmToken());

                NhrApp.getDataStore().sendWithCallback(remoteControlJson.toString(), new MqttCallbacks.PublishCallback() {
                    @Override
                    public void onPublishSuccess(JSONObject returnJson) {
                        dismissLoading();
                    }

                    @Override
                    public void onPublishFailure(String resultCode) {
                        dismissLoading();
                        showMessageDialog("", DeviceDisplayTables.getMqttError(resultCode, context));
                    }
                });
            } else {
                Logger.debug("msg", "do rename device");
                // Other devices use the "SN" publish, with no loading indicator or result
                // callback.
                sendDeviceRename();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
