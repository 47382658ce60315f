/*
 * Shows join records, each a JSON object whose "M" string fills the MAC line and whose "D" string
 * is turned into a type name through DeviceDisplayTables. getView reads rows straight from the
 * JSONArray by position, and addItem appends a record and refreshes the list.
 */
package com.callavo.smartlife.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callavo.smartlife.R;
import com.callavo.smartlife.notice.DeviceDisplayTables;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoinListAdapter extends BaseAdapter {

    Context context = null;
    JSONArray items = null;

    public JoinListAdapter(Context context, JSONArray sources){
        this.context = context;
        this.items = sources;
    }

    private void bindItem(JoinViewHolder holder, JSONObject item){
        holder.macAddress.setText(item.optString("M"));
        // optString turns missing keys into empty strings before the type-name lookup.
        holder.deviceName.setText(DeviceDisplayTables.getDeviceTypeName(item.optString("D"), context));
    }

    public void addItem(JSONObject joinRecord){
        // put appends to the same JSONArray that was passed to the constructor, so the caller's
        // array grows as well.
        items.put(joinRecord);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length();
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
    public View getView(int position, View view, ViewGroup parent) {

        View rootView = view;
        JoinViewHolder holder = null;

        try {
            // The item is fetched before the view is set up, so an out-of-range position skips
            // binding and returns the view that was passed in unchanged, or null if there was
            // none.
            JSONObject item =  items.getJSONObject(position);
            if(view != null) {
                rootView = view;
                holder = (JoinViewHolder)rootView.getTag();

            } else {
                holder = new JoinViewHolder();

                rootView = LayoutInflater.from(context).inflate(R.layout.inflater_join_list, null);
                holder.macAddress = (TextView) rootView.findViewById(R.id.mac_address);
                holder.deviceName = (TextView) rootView.findViewById(R.id.device_name);

                rootView.setTag(holder);
            }

            bindItem(holder, item);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return rootView;
        }
    }

    private class JoinViewHolder{
        TextView macAddress;
        TextView deviceName;
    }
}
