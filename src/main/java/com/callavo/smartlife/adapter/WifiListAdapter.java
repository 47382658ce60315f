/*
 * Lists Wi-Fi networks held in a JSONArray, one row per object, showing its "SSID", its numeric
 * "power" both as text and as a signal-strength icon, and a lock icon when "needPassword" is true.
 * Rows are recycled through a holder kept in the view tag. setData swaps the array and refreshes
 * the list, and getNetwork lets callers fetch the object at a position.
 */
package com.callavo.smartlife.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavo.smartlife.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiListAdapter extends BaseAdapter {
    Context context;
    JSONArray data;
    int selected = -1;
    private class WifiViewHolder {
        TextView ssidView;
        TextView powerView;
        ImageView signalView;
        ImageView lockView;
    }

    public WifiListAdapter(Context context, JSONArray data) {
        this.context = context;
        this.data = data;
    }

    public void setData(JSONArray data) {
        this.data = data;
        notifyDataSetChanged ();
    }

    @Override
    public int getCount() {
        return data.length ();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
    /**
     * Returns null when the index is out of range or the element is not an object, after printing
     * the stack trace, so callers have to check the result.
     */
    public JSONObject getNetwork(int idx) {
        JSONObject object = null;
        try {
            object = data.getJSONObject (idx);
        } catch (JSONException e) {
            e.printStackTrace ();
        }
        return object;
    }


    /**
     * Thresholds are tested from high to low: 75 and up gives the highest icon, 50 to 74 high, 25
     * to 49 middle, and anything below 25, negatives included, low; e.g. 60 gives wifi_high_icon.
     */
    public int signalIconFor(int level) {
        int icon;
        if (75 <= level) {
            icon = R.mipmap.wifi_highest_icon;
        } else if (50 <= level) {
            icon = R.mipmap.wifi_high_icon;
        } else if (0 <= level) {
            icon = 25 <= level? R.mipmap.wifi_middle_icon: R.mipmap.wifi_low_icon;
        } else {
            icon = R.mipmap.wifi_low_icon;
        }

        return icon;
    }

    private void bindNetwork(WifiViewHolder holder, JSONObject item, int idx) {
        holder.ssidView.setText (item.optString ("SSID"));
        // optInt yields 0 when "power" is missing or not numeric, which shows "0" and picks the
        // low icon.
        holder.powerView.setText (item.optInt ("power") + "");
        holder.signalView.setImageResource (signalIconFor (item.optInt ("power")));
        // GONE rather than INVISIBLE, so rows for open networks reserve no space for the lock.
        holder.lockView.setVisibility (item.optBoolean ("needPassword")? View.VISIBLE: View.GONE);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        JSONObject network;
        WifiViewHolder holder;
        try {
            // The network is read before inflation, so a bad element skips binding and the given
            // view is returned as it was.
            network = data.getJSONObject (i);
            if (view == null) {
                holder = new WifiViewHolder ();
                view = LayoutInflater.from (context).inflate (R.layout.inflater_wifi, null);
                holder.ssidView = (TextView) view.findViewById (R.id.ssid);
                holder.powerView = (TextView) view.findViewById (R.id.encryption);
                holder.signalView = (ImageView) view.findViewById (R.id.wifi_signal);
                holder.lockView = (ImageView) view.findViewById (R.id.lock_icon);
                view.setTag (holder);
            }else {
                holder = (WifiViewHolder) view.getTag ();
            }

            bindNetwork (holder, network, i);
        } catch (Exception e) {
            e.printStackTrace ();
        }

        return view;
    }
}
