/*
 * Shows a JSONArray of event entries as list rows, one row per array element, each row giving the
 * entry's "time", "user" and "event" strings in three text views. getView inflates a row only when
 * no recycled view is passed, keeps the row's text views in a holder stored as the view's tag, and
 * bindEntry fills them. getCount reads data directly, so data and context must be assigned before
 * the list asks for rows.
 */
package com.callavo.smartlife.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callavo.smartlife.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 事件日志
 */
public class EventLogAdapter extends BaseAdapter {
    Context context;
    JSONArray data;
    private class EventViewHolder {
        TextView timeView;
        TextView userView;
        TextView eventView;
    }
    @Override
    public int getCount() {
        return data.length ();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    /**
     * optString returns an empty string for an absent key, so a missing field shows blank text
     * instead of throwing.
     */
    private void bindEntry(EventViewHolder holder, JSONObject o){
        holder.timeView.setText (o.optString ("time"));
        holder.userView.setText (o.optString ("user"));
        holder.eventView.setText (o.optString ("event"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject event;
        EventViewHolder holder;
        try {
            // The entry is fetched before any view work, so an element that is not a JSONObject
            // jumps to the catch and the passed-in view comes back unchanged.
            event = data.getJSONObject (position);
            if (convertView == null) {
                holder = new EventViewHolder ();
                convertView = LayoutInflater.from (context).inflate (R.layout.inflater_system_daily, null);
                holder.timeView = (TextView) convertView.findViewById (R.id.daily_time);
                holder.userView = (TextView) convertView.findViewById (R.id.daily_user);
                holder.eventView = (TextView) convertView.findViewById (R.id.daily_event);
                // Storing the holder as the tag lets a recycled row skip the findViewById lookups
                // on later calls.
                convertView.setTag (holder);
            }else {
                holder = (EventViewHolder) convertView.getTag ();
            }
            bindEntry (holder, event);
        } catch (Exception e) {
            e.printStackTrace ();
        }

        return convertView;
    }
}
