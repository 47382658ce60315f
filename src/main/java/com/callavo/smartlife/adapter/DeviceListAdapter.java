/*
 * Shows each Device as a coloured tile in a RecyclerView and reports taps by position. bindDevice
 * runs for each row: it resets the name, icon, alpha and background. For the row whose MAC equals
 * the stored gateway MAC it greys the tile if the gateway is offline; for every other row it
 * derives colours and value text from the property map parsed from the device's value. Tile height
 * comes from the screen width, measured once in the constructor. Each item view's tag holds its
 * position so that onClick can pass it to the registered OnItemClickListener, while
 * countLowPowerDevices scans the same list on its own.
 */
package com.callavo.smartlife.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callavo.smartlife.BaseActivity;
import com.callavo.smartlife.R;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.notice.AppSettings;
import com.callavo.smartlife.notice.DeviceDisplayTables;
import com.callavo.smartlife.objs.DataFormatUtil;
import com.callavo.smartlife.util.Logger;
import com.callavo.smartlife.views.FontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceListAdapter extends RecyclerView.Adapter
        implements View.OnClickListener {
    Context context;
    // List
    List<Device> devices = new ArrayList<Device>();

    // Resource
    DeviceDisplayTables resourceHelper;

    // Device Display size
    DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Default only; the constructor always replaces it with a value based on screen width.
     */
    int tileHeight = 210;

    // Low Battery Count
    int lowPowerCount = 0;

    // Item Listener
    OnItemClickListener listener = null;

    /**
     * Supplies the temperature unit and the gateway MAC that are read during binding.
     */
    AppSettings settings;

    // Constructor
    public DeviceListAdapter(Context context,List<Device> devices) {
        this.context = context;
        this.devices = devices;
        // Display Resource
        this.resourceHelper = new DeviceDisplayTables(context);
        settings = new AppSettings(context);

        // Device Width
        BaseActivity act = (BaseActivity) context;
        // Reads the real screen size; the cast above requires the context to be a BaseActivity, or
        // the constructor throws ClassCastException.
        act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // About three and a half tiles fit across the width: a screen 1080 pixels wide gives 1080
        // / 3.4 = 317.6, truncated to 317.
        tileHeight = (int) (displayMetrics.widthPixels / 3.4);
    }

    // Update Gw
    private void updateGatewayStatus(DeviceViewHolder holder) {
        // Status is read from the model's gateway Device, not from the row's Device, and only the
        // offline case changes the tile; no property values are shown for the gateway.
        Device device = DeviceModel.getInstance(context).getGatewayDevice();
        Logger.info("GW","gw status:" + device.getLink_status());
        if(device.getLink_status() == 0 ){
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.item_bg_offline_gray));
            holder.iconView.setAlpha(0.5f);
            holder.nameView.setAlpha(0.5f);
        }

    }

    // Bind Status
    private void bindDeviceStatus(Map map, DeviceViewHolder holder, Device device) {
        // Multi-Value
        if(resourceHelper.getIconResId(device.getDevice_type()) == R.mipmap.temperature_humidity ||
                resourceHelper.getIconResId(device.getDevice_type()) == R.mipmap.co2_icon ||
                resourceHelper.getIconResId(device.getDevice_type()) == R.mipmap.earth_humidity ||
                resourceHelper.getIconResId(device.getDevice_type()) == R.mipmap.earth_temperature) {

            // MultiValue
            holder.tileHeight = 2 * tileHeight;

            // The doubled holder.tileHeight is applied in bindDevice, so these
            // sensors get tiles twice as tall.
            holder.valueLayout.setVisibility(View.VISIBLE);
            // Build Text View
            FontTextView tv1 = new FontTextView(context);
            // Both text lines are built fresh on each bind; bindDevice clears valueLayout first,
            // so they do not pile up when a tile is bound again.
            FontTextView tv2 = new FontTextView(context);
            tv1.setTextColor(Color.parseColor("#FFFFFF"));
            tv2.setTextColor(Color.parseColor("#FFFFFF"));
            tv1.setTextSize(20);
            tv2.setTextSize(20);

            // When the unit setting matches the fahrenheit string, the raw value is converted as F
            // = C × 9/5 + 32, so 25 becomes 77.0; otherwise the raw value is shown. Either way the
            // unit text from settings is appended.
            if(map.get("0402") != null){
                String unit = settings.getTemperatureUnit();
                if(unit.equals(context.getString(R.string.fahrenheit))){
                    double fahrenheitValue = Double.parseDouble(map.get("0402").toString());
                    fahrenheitValue = (fahrenheitValue * 9/5) + 32 ;
                    tv1.setText((String) DataFormatUtil.truncateDecimal(String.valueOf(fahrenheitValue)) +settings.getTemperatureUnit());
                }else{
                    tv1.setText((String) DataFormatUtil.truncateDecimal(String.valueOf(Double.parseDouble(map.get("0402").toString())))
                            +settings.getTemperatureUnit());
                }
            }
            // This value takes the first line if no temperature filled it, or the second line
            // otherwise, so a sensor that has both shows them in that order.
            if(map.get("0405") != null){
                if(tv1.getText().toString().isEmpty())
                    tv1.setText((String) DataFormatUtil.truncateDecimal(map.get("0405")) +
                            resourceHelper.getClusterTypeName("0405", context));
                else
                    tv2.setText((String) DataFormatUtil.truncateDecimal(map.get("0405")) +
                            resourceHelper.getClusterTypeName("0405", context));
            }
            // Either of these keys overwrites both lines, replacing any text set above, and puts a
            // fixed label on the second line; "040D" wins if both keys are present.
            if(map.get("040D") != null){
                tv1.setText((String) DataFormatUtil.truncateDecimal(String.valueOf(Double.parseDouble(map.get("040D").toString()))));
                tv2.setText(context.getString(R.string.cluster_type_040D));
            } else if(map.get("04A0") != null){
                tv1.setText((String) DataFormatUtil.truncateDecimal(String.valueOf(Double.parseDouble(map.get("04A0").toString()))));
                tv2.setText(context.getString(R.string.cluster_type_04A0));
            }

            holder.valueLayout.addView(tv1);
            holder.valueLayout.addView(tv2);
        }

        // Low Battery
        if(map.containsKey("B")){
            // The colour checks run in a fixed order, and each later match overwrites the
            // background: yellow for a "B" flag of 1, then red for an alert, then red for a "0006"
            // value of 1, and grey for offline last. An offline device therefore always ends up
            // grey, whatever its other flags.
            if ( Integer.parseInt((String) map.get("B")) == 1) {
                holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.item_bg_lowpower_yellow));
            }
        }

        //  Alert
        if( device.isAlert() && !device.getDevice_type().toString().equals("90")){
            // Type "90" is skipped here because its alert state is recomputed from "0500" below.
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.item_bg_alert_red));
        }

        // Device type 90: alert state follows the "0500" value
        if(device.getDevice_type().toString().equals("90") ){

            // "3" or "11" in "0500" count as alert; none yet counts as no alert. The Device's
            // alert flag is rewritten to match.
            if (("3".equals(map.get("0500")) || "11".equals(map.get("0500")))){
                holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.item_bg_alert_red));
                // This writes into the Device held in the list, so later reads of isAlert() on
                // that Device see the value from this bind.
                device.setAlert(true);
            } else {
                device.setAlert(false);
            }
        }


        // Switch Status
        if(map.containsKey("0006")){
            // A value that is not an integer string throws NumberFormatException, and bindDevice
            // does not catch it.
            if ( Integer.parseInt((String) map.get("0006")) == 1) {
                holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.item_bg_alert_red));
            }
        }

        // Offline
        if(device.getLink_status() == 0){
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.item_bg_offline_gray));
            holder.iconView.setAlpha(0.5f);
            holder.nameView.setAlpha(0.5f);
        }
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createDeviceViewHolder(viewGroup, i);
    }

    /**
     * Every item uses the same layout, and viewType is ignored. The adapter is the click listener
     * of each view, and the position comes from the tag that bindDevice sets.
     */
    public DeviceViewHolder createDeviceViewHolder(ViewGroup parent, int viewType)
    {
        // Object Holder,building holder
        View view = LayoutInflater.from(context).inflate(R.layout.inflater_device_item, null);
        DeviceViewHolder holder = new DeviceViewHolder(view);

        // Item Listener, Each view will response
        view.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindDevice((DeviceViewHolder)viewHolder, i);
        return;
    }

    public  void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Single Device Binder
     *
     * @param holder DeviceViewHolder, Widget
     * @param pos Integer,   ItemPos
     */
    public void bindDevice(DeviceViewHolder holder, int pos){
        // Reset to the base height on each bind; bindDeviceStatus may double it before the layout
        // params below are built.
        holder.tileHeight = tileHeight;

        // Property
        Device device = devices.get(pos);
        Map map = DataFormatUtil.parseProperties(device.getDevice_value());
        // The trimmed type is used only to pick the icon; bindDeviceStatus reads the untrimmed
        // type from the Device.
        String deviceType = device.getDevice_type().trim();

        // Name
        String deviceName = device.getDevice_name();
        // Line break after the first word
        if(deviceName != null){
            // Example: "Kitchen Door Sensor" becomes "Kitchen\nDoor Sensor " with a trailing
            // space, while a one-word name is left as it is.
            String[] devicePieces = deviceName.split(" ");
            if( 1 < devicePieces.length){
                deviceName = devicePieces[0] + "\n";
                for (int i = 1; i < devicePieces.length; i++) {
                    deviceName +=  devicePieces[i] + " ";
                }
            }
        } else {
            deviceName = "N/A";
        }
        holder.nameView.setText(deviceName);

        // Background
        holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.item_bg_normal_white));

        // Icon
        holder.iconView.setImageResource(resourceHelper.getIconResId(deviceType));
        // Reset on every bind, since the grey offline state sets both of these to 0.5.
        holder.iconView.setAlpha(1.0f);
        holder.nameView.setAlpha(1.0f);

        // Remove Extra Views
        holder.valueLayout.setVisibility(View.GONE);
        // Clears text views added by an earlier bind; bindDeviceStatus shows and refills the
        // layout only for multi-value sensors.
        holder.valueLayout.removeAllViews();

        // Gateway
        String gatewayMac = settings.getGatewayMac();
        // Only the row whose MAC equals the stored gateway MAC takes the gateway path, which skips
        // the property-based colours.
        if( device.getMac_address().equals(gatewayMac)){
            updateGatewayStatus(holder);
        } else {
            bindDeviceStatus(map, holder, device);
        }
        // onClick reads this back to report the position.
        holder.itemView.setTag(Integer.valueOf(pos));

        //set size
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, holder.tileHeight);
        // With the example screen above, the height is 317, or 634 for multi-value sensors; the
        // width wraps its content.
        holder.itemLayout.setLayoutParams(params);

        // Marks the holder as not recyclable, so RecyclerView will not reuse it for other
        // positions.
        holder.setIsRecyclable(false);
    }

    @Override
    public void onClick(View view) {
        if(listener != null){
            // Reports the position stored by bindDevice; nothing happens until
            // setOnItemClickListener has been called.
            listener.onItemClick(view, (Integer)view.getTag());
        }
    }

    /**
     * Refresh View
     *
     * @param devices   List of devices.
     */
    public void setDevices(List<Device> devices) {
        // The list is kept by reference and every row is rebound.
        this.devices = devices;
        //set notify
        notifyDataSetChanged();
    }

    /*
    * Count Low Battery
    *
    * @return Integer
    * */
    public int countLowPowerDevices(){
        // Reset so each call counts from zero instead of adding to the previous result.
        lowPowerCount = 0;
        try {
            for(Device device:devices){
                // Only online devices are counted; a device with a "B" flag of 1 that is offline
                // is not included.
                if(1 == device.getLink_status()){
                    Map map = DataFormatUtil.parseProperties(device.getDevice_value());
                    if(map.containsKey("B")){
                        if ( Integer.parseInt((String)map.get("B")) == 1) {
                            lowPowerCount++;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Because the method returns from finally, a parse failure partway through the loop
            // yields the count reached so far, for example 2 if two low-battery devices were
            // counted before a later one throws.
            return lowPowerCount;
        }
    }

    /**
     * View holder
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set in bindDevice, possibly doubled by bindDeviceStatus, then applied as the layout
         * height of the tile.
         */
        int tileHeight;
        RelativeLayout itemLayout;
        ImageView iconView;
        LinearLayout switchLayout;
        LinearLayout valueLayout;
        TextView nameView;

        public DeviceViewHolder(View view) {
            super(view);
            itemLayout = (RelativeLayout) view.findViewById(R.id.layout);
            iconView = (ImageView) view.findViewById(R.id.device_icon);
            switchLayout = (LinearLayout)view.findViewById(R.id.switch_layout);
            valueLayout = (LinearLayout) view.findViewById(R.id.value_layout);
            nameView = (TextView) view.findViewById(R.id.device_name);
        }
    }

    // Click listener
    public  interface OnItemClickListener{
        public void onItemClick(View view, int position);
    }
}
