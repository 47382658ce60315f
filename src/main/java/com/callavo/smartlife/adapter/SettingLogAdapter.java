/*
 * Shows log entries from a JSONArray as list rows, each row giving the entry's "T" time, "U" user
 * and a text for its "E" event code. bindEvent maps each code to a localized string resource and
 * reads the "V" value where a code needs one: the switch state for "PM", free text for "NW" and an
 * alarm mode letter for "SR". getView reuses recycled rows through a holder kept in the view's tag
 * and blanks all three fields before binding. setData replaces the array and refreshes the list at
 * once.
 */
package com.callavo.smartlife.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callavo.smartlife.R;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SettingLogAdapter : Shows event logs data
 */
public class SettingLogAdapter extends BaseAdapter {
    Context context;
    JSONArray data;
    DeviceModel manager;

    public SettingLogAdapter(Context context, JSONArray data) {
        this.context = context;
        this.data = data;
        this.manager = DeviceModel.getInstance (context);
    }

    public void setData(JSONArray data) {
        this.data = data;
        notifyDataSetChanged ();
    }

    private class DailyViewHolder {
        TextView timeView;
        TextView userView;
        TextView eventView;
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

    private  void bindEvent(DailyViewHolder holder, JSONObject item) {
        // Replacing every space with a line break puts a value made of a date part and a clock
        // part on two lines in the time column.
        holder.timeView.setText (item.optString("T").replace (" ", "\n"));
        holder.userView.setText (item.optString("U"));

        String event = item.optString ("E");
        String logValue = item.optString ("V");
        // Runs for every row bound, so scrolling a long log writes one line per displayed row.
        Logger.info ("ContentValues", "Log event:" + event + " value:" + logValue);
        switch (event) {
            case "LC":
                holder.eventView.setText (context.getString (R.string.disconnect));
                break;
            case "PJ":
                holder.eventView.setText (context.getString (R.string.enabled_add_device));
                break;
            case "PF":
                holder.eventView.setText (context.getString (R.string.setting_profile));
                break;
            case "LS":
                holder.eventView.setText (context.getString (R.string.setting_control_link));
                break;
            case "PM":
                String switchText = context.getString (R.string.control_switch);
                String switchOff = switchText + context.getString (R.string.disabled);
                switchText = switchText + context.getString (R.string.enabled);
                // The prefix is joined to either the enabled or the disabled suffix; only the
                // exact value "1" counts as enabled, so "0" or an absent value shows the disabled
                // text.
                switchText = logValue.equals ("1")? switchText: switchOff;
                holder.eventView.setText (switchText);
                break;
            case "DD":
                holder.eventView.setText (context.getString (R.string.delete_device));
                break;
            case "NW":
                // For this code the raw value text is shown as it is, with no resource lookup.
                holder.eventView.setText (logValue);
                break;
            case "EM":
                holder.eventView.setText (context.getString (R.string.cell_phone_oncall));
                break;
            case "SR":
                // Two steps: the letter value becomes a number, then the number picks the text,
                // e.g. "S" gives 2 and start_area_warning, while "H" gives 0 and warning_clear.
                int state = 0;
                switch (logValue) {
                    case "S":
                        state = 2;
                        break;
                    case "P":
                        state = 3;
                        break;
                    case "A":
                        state = 1;
                        break;
                    case "H":
                        state = 0;
                        break;
                    default:
                        // Unknown value: leave the event text empty.
                        state = -1;
                        break;
                }

                // The value -1 matches no case, so nothing is set here and the blank comes from
                // getView clearing the field first.
                switch (state) {
                    case 0:
                        // Clear Warning.
                        holder.eventView.setText (context.getString (R.string.warning_clear));
                        break;

                    case 1:
                        holder.eventView.setText (context.getString (R.string.start_all_warning));
                        break;

                    case 2:
                        holder.eventView.setText (context.getString (R.string.start_area_warning));
                        break;

                    case 3:
                        holder.eventView.setText (context.getString (R.string.send_alarm));
                        break;
                }
                break;
            default:
                // Codes not listed above show blank event text, though time and user are still
                // filled.
                holder.eventView.setText ("");
                break;
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        JSONObject event;
        DailyViewHolder holder;
        try {
            // A non-object element throws before any view work, so the catch returns the given
            // view unchanged.
            event = data.getJSONObject (i);
            if (view == null) {
                holder = new DailyViewHolder ();
                view = LayoutInflater.from (context).inflate (R.layout.inflater_system_daily, null);
                holder.timeView = (TextView) view.findViewById (R.id.daily_time);
                holder.userView = (TextView) view.findViewById (R.id.daily_user);
                holder.eventView = (TextView) view.findViewById (R.id.daily_event);
                view.setTag (holder);
            }else {
                holder = (DailyViewHolder) view.getTag ();
            }

            // Clearing first matters for recycled rows: a branch that sets nothing, such as "SR"
            // with an unknown value, would otherwise keep the text of the previously shown entry.
            holder.timeView.setText ("");
            holder.userView.setText ("");
            holder.eventView.setText ("");
            bindEvent (holder, event);
        } catch (Exception e) {
            e.printStackTrace ();
        }

        return view;
    }
}
