/*
 * A list adapter that shows one row per camera picture record: a time read from the record's "F"
 * file name and a line describing the event. describeEvent reads the "PN" object and looks up the
 * device for its "M" value in the DeviceModel instance. A "T" of 0 or 1 picks the alarm or
 * disconnect text. A record with no "PN" object throws into the catch and gets the manual-capture
 * text with the user name from AppSettings. getView reuses rows through a ViewHolder tag, and
 * setRecords replaces the array and redraws.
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
import com.callavo.smartlife.notice.AppSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraPicAdapter extends BaseAdapter {
    com.callavo.smartlife.model.DeviceModel deviceStore;
    private AppSettings settings;
    private Context context;
    private JSONArray records;
    /**
     * parse reads only the leading text that matches this pattern, so anything after the date and
     * time part of the file name is ignored.
     */
    private SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private SimpleDateFormat displayTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String filterKey;

    public CameraPicAdapter(Context context, JSONArray records) {
        this.context = context;
        this.records = records;
        this.deviceStore = DeviceModel.getInstance(context);
        this.settings = new AppSettings(context);
    }

    /**
     * Returns "" when the type is neither 0 nor 1, or when no stored device has that address.
     */
    private String describeEvent(JSONObject record) {
        String message = "";
        try {
            JSONObject notice = record.getJSONObject("PN");

            String mac = notice.optString("M");

            // optInt gives 0 when "T" is missing or not a number, so such a notice is described as
            // an alarm.
            switch (notice.optInt("T")) {
                case 0: {
                    Device device = deviceStore.getDeviceByMac(mac);
                    if (device != null) {
                        message = String.format(context.getString(R.string.device_occur_alarm), device.getDevice_name());
                    }
                    break;
                }
                case 1: {
                    Device device = deviceStore.getDeviceByMac(mac);
                    if (device != null) {
                        message = String.format(context.getString(R.string.device_disconnect), device.getDevice_name());
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // records without a device notice are manual captures
            message = String.format(context.getString(R.string.camera_page_manual_event), settings.getUserName());
        }

        return message;
    }

    /**
     * The list is replaced as a whole; notifyDataSetChanged makes the list view ask getCount and
     * getView again for the new array.
     */
    public void setRecords(JSONArray allRecords, String filterKey) {
        this.records = allRecords;
        this.filterKey = filterKey;

        notifyDataSetChanged();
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
        // The row position serves as its id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder = null;
        try {
            // Any failure while reading the record or binding it is printed, and whatever row view
            // exists at that point is returned.
            final JSONObject jsonRecord = records.getJSONObject(position);
            if (rowView == null) {
                holder = new ViewHolder();

                rowView = LayoutInflater.from(context).inflate(R.layout.inflater_camera_pic_list, null);

                holder.timeView = (TextView) rowView.findViewById(R.id.textView_time);
                holder.eventView = (TextView) rowView.findViewById(R.id.device_event);

                // The tag keeps the looked-up text views, so a recycled row skips findViewById.
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            bindHolder(holder, jsonRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowView;
    }

    private void bindHolder(ViewHolder holder, JSONObject record) {
        String fileName = record.optString("F");

        String time = "";

        try {
            // On a ParseException time stays "", leaving the time column blank.
            Date date = fileTimeFormat.parse(fileName);
            time = displayTimeFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String event = describeEvent(record);
        // The space is turned into a line break, so the date sits above the clock time.
        holder.timeView.setText(time.replace(" ", "\n"));
        holder.eventView.setText(event);
    }

    private class ViewHolder {
        TextView timeView, eventView;
    }

}
