/*
 * A list adapter that shows a device activity log. Each JSON record gives a "T" time, an "M"
 * device address, an "I" cluster id and a "V" value. bindRow resolves the address to a device name
 * through DeviceModel. It turns the id and value into event text: fixed strings for the listed
 * ids, and a title, value and unit string from DeviceDisplayTables and DataFormatUtil for any
 * other id. An address with no stored device shows a removed-device label and the address's last
 * four characters. setRecords swaps the array and redraws.
 */
package com.callavo.smartlife.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callavo.smartlife.R;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.model.DeviceModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemDailyAdapter extends BaseAdapter {
    Context context;
    JSONArray records;

    com.callavo.smartlife.model.DeviceModel deviceStore;

    public SystemDailyAdapter(Context context, JSONArray records) {
        this.context = context;
        this.records = records;

        this.deviceStore = DeviceModel.getInstance(context);
    }

    @Override
    public int getCount() {
        return records.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        DailyViewHolder holder = null;

        try {
            final JSONObject jsonRecord = records.getJSONObject(position);

            if (convertView == null) {
                holder = new DailyViewHolder();

                rowView = LayoutInflater.from(context).inflate(R.layout.inflater_system_daily, null);

                holder.timeView = (TextView) rowView.findViewById(R.id.daily_time);
                holder.userView = (TextView) rowView.findViewById(R.id.daily_user);
                holder.eventView = (TextView) rowView.findViewById(R.id.daily_event);

                rowView.setTag(holder);
            } else {
                holder = (DailyViewHolder) convertView.getTag();
            }

            // Recycled rows are blanked first. If bindRow throws partway, the row then shows no
            // text left over from an earlier record.
            holder.timeView.setText("");
            holder.userView.setText("");
            holder.eventView.setText("");

            bindRow(holder, jsonRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowView;
    }

    /**
     * The result is built as title + ":" + formatted value + type name, with title and type name
     * looked up by cluster id.
     */
    private String formatValue(String clusterId, double value) {
        return com.callavo.smartlife.notice.DeviceDisplayTables.getClusterTitle(clusterId, context) + ":" + com.callavo.smartlife.objs.DataFormatUtil.formatValue(value)
                + com.callavo.smartlife.notice.DeviceDisplayTables.getClusterTypeName(clusterId, context);
    }

    private void bindRow(DailyViewHolder holder, JSONObject record) {
        String time = record.optString("T");

        // The space becomes a line break, so the date sits above the clock time.
        holder.timeView.setText(time.replace(" ", "\n"));

        String mac = record.optString("M");
        Device device = deviceStore.getDeviceByMac(mac);
        String clusterId = record.optString("I");
        // optDouble gives NaN when "V" is missing, and NaN equals no number. Every "1 == value"
        // test below then picks the off text.
        double value = record.optDouble("V");

        // an all-zero address marks an entry of the gateway itself
        if (mac.equals("0000000000000000")) {
            holder.userView.setText(deviceStore.getGatewayDevice().getDevice_name());
        } else {
            if (device == null) {
                holder.userView.setText(context.getString(R.string.remove_device));

                // Only the address's last four characters are shown. substring throws for an
                // address shorter than four characters, and getView catches that.
                holder.eventView.setText(mac.substring(mac.length() - 4));
                return;
            }

            String name = device.getDevice_name();

            // Only names longer than six characters are split at spaces. For example, "Door
            // Sensor" (11) becomes two lines, while "Hall A" (6) stays on one.
            if (name.length() > 6) name = name.replace(" ", "\n");

            holder.userView.setText(name);
        }

        // optString never returns null here, so the switch on a String cannot throw; a missing "I"
        // matches the empty case.
        switch (clusterId) {
            case "":
                holder.eventView.setText("");
                break;
            case "0006":
                // Values are compared exactly as doubles: 1.0 shows enabled, and anything else
                // shows disabled.
                if (value == 1)
                    holder.eventView.setText(context.getString(R.string.enabled));
                else
                    holder.eventView.setText(context.getString(R.string.disabled));
                break;
            case "B":
                // For "B", 0 means normal power and any other value means low.
                if (value == 0)
                    holder.eventView.setText(context.getString(R.string.power_normal));
                else
                    holder.eventView.setText(context.getString(R.string.power_low));
                break;
            case "0500":
                // Only 3 shows the triggered text; every other value shows cleared.
                if (value == 3) {
                    holder.eventView.setText(context.getString(R.string.alert_trigger));
                } else {
                    holder.eventView.setText(context.getString(R.string.alert_clear));
                }
                break;
            case "FF03":
                if (1 == value)
                    holder.eventView.setText(context.getString(R.string.cluster_title_FF03_ON));
                else
                    holder.eventView.setText(context.getString(R.string.cluster_title_FF03_OFF));
                break;
            case "FF04":
                if (1 == value)
                    holder.eventView.setText(context.getString(R.string.cluster_title_FF04_ON));
                else
                    holder.eventView.setText(context.getString(R.string.cluster_title_FF04_OFF));
                break;
            case "FF05":
                if (1 == value)
                    holder.eventView.setText(context.getString(R.string.cluster_title_FF05_ON));
                else
                    holder.eventView.setText(context.getString(R.string.cluster_title_FF05_OFF));
                break;
            case "FF07":
                if (1 == value)
                    holder.eventView.setText(context.getString(R.string.cluster_title_FF07_ON));
                else
                    holder.eventView.setText(context.getString(R.string.cluster_title_FF07_OFF));
                break;
            case "FF02":
                holder.eventView.setText(context.getString(R.string.cluster_title_FF02));
                break;
            case "FF01":
                holder.eventView.setText(context.getString(R.string.cluster_title_FF01));
                break;
            case "FF06":
                holder.eventView.setText(context.getString(R.string.cluster_title_FF06));
                break;
            case "FF00":
                holder.eventView.setText(context.getString(R.string.cluster_title_FF00));
                break;
            default:
                // Any cluster id not listed above is shown as title, formatted value and unit.
                holder.eventView.setText(formatValue(clusterId, value));
                break;
        }

    }

    /**
     * The array is replaced as a whole, and notifyDataSetChanged makes the list read getCount and
     * getView again.
     */
    public void setRecords(JSONArray allRecords) {
        this.records = allRecords;
        notifyDataSetChanged();
    }

    private class DailyViewHolder {
        TextView timeView, userView, eventView;
    }
}
