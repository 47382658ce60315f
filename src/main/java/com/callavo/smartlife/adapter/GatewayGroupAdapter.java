/*
 * Lists gateway groups, held as JSON objects, and sends taps to a GatewayClickListener. getView
 * fills a new row or reuses an old one for each group, shows the group's "GN" text and wires two
 * handlers. The add icon passes the group's "W1M" string to onAddClick, and the row body passes
 * the whole group object to onGroupClick. setItems swaps in a new array and refreshes the list.
 */
package com.callavo.smartlife.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callavo.smartlife.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayGroupAdapter  extends BaseAdapter{

    public interface GatewayClickListener{
        public void onAddClick(String macAddress);
        public void onGroupClick(JSONObject group);
    }

    Context context = null;
    JSONArray items = null;
    /**
     * Optional; if no listener is set, taps do nothing.
     */
    GatewayClickListener listener = null;

    public GatewayGroupAdapter(Context context, JSONArray items){
        this.context = context;
        this.items = items;
    }

    public void setListener(GatewayClickListener listener){
        this.listener = listener;
    }

    public void setItems(JSONArray items) {
        this.items = items;
        // Same as SubAccountListAdapter: told at once, this must be called on a Looper thread,
        // and the refresh runs again later.
        notifyDataSetChanged();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        // Starts as an empty object so that a bad index yields an empty JSONObject instead of an
        // exception; the row then shows empty text, because optString returns "" for a missing
        // key.
        JSONObject item = new JSONObject();
        try {
            try {
                item = items.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } finally {
            // Returning from finally means the method always hands back an object, either the one
            // found or the empty one.
            return item;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions, so they change whenever items shift.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rootView = null;
        GatewayGroupViewHolder holder = null;

        try {
            final JSONObject groupObj = (JSONObject)getItem(position);

            if(view != null){
                rootView = view;
                // A reused row carries its holder in the tag set when it was inflated, which
                // avoids repeating the findViewById lookups.
                holder = (GatewayGroupViewHolder) rootView.getTag();
            } else {
                holder = new GatewayGroupViewHolder();
                rootView = LayoutInflater.from(context).inflate(R.layout.inflater_gateway_group, null);
                holder.groupName = (TextView) rootView.findViewById(R.id.gateway_name);
                holder.addButton = (ImageView) rootView.findViewById(R.id.add_sub_account);
                holder.groupLayout = (LinearLayout) rootView.findViewById(R.id.group_layout);
                rootView.setTag(holder);
            }

            holder.groupName.setText(groupObj.optString("GN"));
            // Listeners are replaced on every call so that a reused row acts on the group it now
            // shows, not on the one it first displayed.
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        // Read at click time from the group captured as final for this bind.
                        listener.onAddClick(groupObj.optString("W1M"));
                    }
                }
            });

            holder.groupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onGroupClick(groupObj);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // If an exception happens before inflation, rootView is still null and null is
            // returned.
            return rootView;
        }
    }

    private class GatewayGroupViewHolder{
        TextView groupName;
        ImageView addButton;
        LinearLayout groupLayout;
    }
}
