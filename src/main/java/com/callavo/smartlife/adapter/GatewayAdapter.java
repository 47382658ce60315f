/*
 * A list adapter that shows one row per gateway JSON record. Each row holds the "GN", "W1M", "W2M"
 * and "WM" strings in four text views. getView inflates a row only when no recycled view is given
 * and stores a holder in its tag. bindRow copies the strings into the holder's views.
 */
package com.callavo.smartlife.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callavo.smartlife.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayAdapter extends BaseAdapter {
    JSONArray records;
    Context context;

    public GatewayAdapter(Context context, JSONArray records) {
        this.context = context;
        this.records = records;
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
        GatewayViewHolder holder = null;

        try {
            final JSONObject jsonRecord = records.getJSONObject(position);

            // convertView and rowView are still equal here, so either one decides whether a new
            // row is needed.
            if (convertView == null) {
                holder = new GatewayViewHolder();

                rowView = LayoutInflater.from(context).inflate(R.layout.inflater_choose_gateway, null);

                holder.nameView = (TextView) rowView.findViewById(R.id.gw_name);
                holder.wir1View = (TextView) rowView.findViewById(R.id.gw_wir_1);
                holder.wir2View = (TextView) rowView.findViewById(R.id.gw_wir_2);
                holder.wanView = (TextView) rowView.findViewById(R.id.gw_wan);
                holder.layout = (LinearLayout) rowView.findViewById(R.id.layout) ;

                // The tag keeps the looked-up views for when this row is recycled.
                rowView.setTag(holder);
            } else {
                holder = (GatewayViewHolder) convertView.getTag();
            }

            bindRow(holder, jsonRecord, position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowView;
    }

    /**
     * optString gives "" for a missing key, so an absent field shows blank text instead of
     * throwing.
     */
    private void bindRow(GatewayViewHolder holder, JSONObject gw, int position) {
        holder.nameView.setText(gw.optString("GN"));

        holder.wir1View.setText(gw.optString("W1M"));
        holder.wir2View.setText(gw.optString("W2M"));

        holder.wanView.setText(gw.optString("WM"));
    }

    private class GatewayViewHolder {
        TextView nameView, wir1View, wir2View, wanView;

        LinearLayout layout;
    }
}
