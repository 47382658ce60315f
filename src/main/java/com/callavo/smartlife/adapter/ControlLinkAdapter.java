/*
 * An expandable list in which each group is a controlling device and each child row is a sensor
 * device; every group shows the same children plus one trailing extra row. In a child row, a
 * select toggle and a seek bar edit a per-group map from sensor id to alert seconds. That map is
 * loaded once from the ControlLinkStore's link_device JSON and then kept in linkCache. Each edit
 * makes saveLink build a new ControlLink and pass it to the listener's onLinkChanged. Expanding a
 * group asks the listener to collapse every other group, so setListener must be called before any
 * group is expanded.
 */
package com.callavo.smartlife.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callavo.smartlife.R;
import com.callavo.smartlife.bean.ControlLink;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.model.ControlLinkStore;
import com.callavo.smartlife.model.DeviceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlLinkAdapter extends BaseExpandableListAdapter {
    Context context;

    List<Device> groups;
    List<Device> children;
    List<Long> selectedIds;

    ControlLinkListener listener;
    /**
     * Keyed by control device id, with a map from sensor id to alert seconds as the value. The
     * click and seek listeners hold the same map instances, so their edits change this cache
     * directly.
     */
    Map<Long, Map<Long, Integer>> linkCache;
    com.callavo.smartlife.notice.DeviceDisplayTables iconHelper;
    com.callavo.smartlife.model.ControlLinkStore controlLinkStore;
    com.callavo.smartlife.model.DeviceModel deviceStore;

    public ControlLinkAdapter(Context context, List<Device> groups, List<Device> children) {
        this.selectedIds = new ArrayList<>();
        this.linkCache = new HashMap<>();
        this.context = context;
        this.groups = groups;
        this.children = children;

        this.iconHelper = new com.callavo.smartlife.notice.DeviceDisplayTables(context);
        this.controlLinkStore = ControlLinkStore.getInstance(context);

        this.deviceStore = DeviceModel.getInstance(context);
    }

    // each progress step stands for 10 seconds
    private String formatDuration(int alertDuration) {
        int mins = alertDuration / 6;
        int secs = alertDuration % 6 * 10;

        String duration = "";
        if (mins > 0) {
            duration = mins + context.getString(R.string.minute);
        }

        if (secs > 0)
            duration += secs + context.getString(R.string.second);

        return duration;
    }

    private Map<Long, Integer> loadLinkMap(Long deviceId) {
        // A cached map is returned as the same instance. Later getChildView calls therefore see
        // toggles made in bindControls without reading the store again.
        if (linkCache.containsKey(deviceId)) return linkCache.get(deviceId);
        ControlLink link = controlLinkStore.getLinkByDeviceId(deviceId);

        Map<Long, Integer> linkMap = new HashMap<>();

        if (link != null) {
            try {
                // link_device is a JSON array of objects carrying sensor_pid and alert_second. If
                // parsing fails partway, the entries read so far stay in the map and are cached.
                JSONArray links = new JSONArray(link.getLink_device());
                for (int i = 0; links.length() > i; i++) {
                    JSONObject record = links.getJSONObject(i);

                    linkMap.put(record.getLong("sensor_pid"), record.getInt("alert_second"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Empty maps are cached too, so a device with no stored link is looked up only once.
        linkCache.put(deviceId, linkMap);

        return linkCache.get(deviceId);
    }

    /**
     * Two tags carry state here. The select view's tag holds the string "true" or "false". The
     * seek bar's tag holds the sensor device id, which getChildView sets before calling this.
     */
    private void bindControls(final ImageView selectView, final SeekBar seekBar, final TextView durationText, final Map<Long, Integer> links, final Long deviceId) {
        selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChosen = Boolean.parseBoolean(v.getTag().toString());
                //取消选中状态
                if (isChosen) {
                    // 取消选中状态
                    ((ImageView) v).setImageDrawable(null);

                    // The seek bar's tag supplies the sensor id to remove.
                    links.remove(Long.parseLong(seekBar.getTag().toString()));

                    seekBar.setEnabled(false);
                    // If the progress changes, setProgress fires onProgressChanged and writes a
                    // duration into durationText. The unlinked text is therefore set after it, not
                    // before.
                    seekBar.setProgress(10);
                    durationText.setText(context.getString(R.string.unlinked));

                    saveLink(links, deviceId);
                } else {  // 添加到关联列表
                    ((ImageView) v).setImageResource(R.mipmap.on_choose_icon);

                    // A new link starts at 10 seconds, which matches progress 1 (1 × 10).
                    links.put(Long.parseLong(seekBar.getTag().toString()), 10);
                    seekBar.setEnabled(true);
                    seekBar.setProgress(1);
                    durationText.setText("10" + context.getString(R.string.second));

                    saveLink(links, deviceId);
                }

                // The flipped tag sends the next click to the other branch.
                v.setTag(String.valueOf(!isChosen));
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                durationText.setText(formatDuration(progress));

                // Progress 0 gives "" from formatDuration, so the text is replaced by the red
                // continuous-alarm label.
                if (progress < 1){
                    String redTitle = "<font color=\"Red\">" + context.getString(R.string.continuous_alerm) +  "</font>";
                    durationText.setText( Html.fromHtml(redTitle));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The stored seconds are progress × 10; for example, progress 7 stores 70. The
                // value is saved only when a drag ends, not on every step.
                links.put(Long.parseLong(seekBar.getTag().toString()), seekBar.getProgress() * 10);
                saveLink(links, deviceId);
            }
        });
    }

    private void notifyLinkChanged(ControlLink link) {
        if (listener != null) {
            listener.onLinkChanged(link);
        }
    }

    public void setListener(ControlLinkListener listener) {
        this.listener = listener;
    }

    /**
     * Reusing the stored link's id makes the result refer to the same record. Each sensor in the
     * map becomes one item with switch_status true and the control device's cluster list. It also
     * gets upper and lower limit strings that hold one semicolon-terminated entry per cluster id.
     * For example, a cluster list "0402;0006" gives upper "24;0;" and lower "30;0;".
     */
    public void saveLink(Map<Long, Integer> links, Long deviceId) {

        ControlLink link = controlLinkStore.getLinkByDeviceId(deviceId);
        ControlLink next = new ControlLink();

        try {
            if (null != link)
                next.setId(link.getId());

            next.setDevice_id(deviceId);

            JSONArray linkDevices = new JSONArray();

            for (Long sensorDevice : links.keySet()) {
                JSONObject item = new JSONObject();
                item.put("sensor_pid", sensorDevice);

                item.put("alert_second", links.get(sensorDevice));
                item.put("switch_status", true);

                // The cluster list comes from the control device (deviceId), not the sensor, so
                // every item gets the same list.
                String clusterList = deviceStore.getDeviceById(deviceId).getCluster_id();
                item.put("cluster_id", clusterList);

                String[] clusterIds = clusterList.split(";");
                for (String id : clusterIds) {
                    if (id.equals("0402") || id.equals("0405")) {
                        item.put("upper_limit", item.optString("upper_limit", "") + "24;");
                        item.put("lower_limit", item.optString("lower_limit", "") + "30;");
                    } else {
                        item.put("upper_limit", item.optString("upper_limit", "") + "0;");
                        item.put("lower_limit", item.optString("lower_limit", "") + "0;");
                    }
                }

                linkDevices.put(item);
            }

            next.setLink_device(linkDevices.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The listener is notified even when building the JSON threw; in that case link_device has
        // not been set on the link.
        notifyLinkChanged(next);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The trailing extra position has no device and returns null.
        if (children.size() <= childPosition) return null;

        return children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The trailing extra position has no device and gets 0.
        if (children.size() <= childPosition) return 0;

        return children.get(childPosition).getId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, so each row's tags and listeners are set up from
        // scratch.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.inflater_control_link_child, null);

        LinearLayout layoutMain = (LinearLayout) layout.findViewById(R.id.sensor_layout);
        ImageView iconView = (ImageView) layout.findViewById(R.id.sensor_icon);
        TextView nameView = (TextView) layout.findViewById(R.id.device_name);
        TextView durationText = (TextView) layout.findViewById(R.id.alert_sec);
        SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seek_bar);
        ImageView selectView = (ImageView) layout.findViewById(R.id.on_choose);


        View findView = layout.findViewById(R.id.find_view);
        // The extra last position shows find_view and hides the sensor layout.
        if (children.size() <= childPosition) {
            findView.setVisibility(View.VISIBLE);
            layoutMain.setVisibility(View.GONE);
        } else {
            findView.setVisibility(View.GONE);
            layoutMain.setVisibility(View.VISIBLE);

            Device device = (Device) getChild(groupPosition, childPosition);

            Device control = (Device) getGroup(groupPosition);

            Map<Long, Integer> links = loadLinkMap(control.getId());


            iconView.setImageResource(iconHelper.getIconResId(device.getDevice_type()));
            nameView.setText(device.getDevice_name());

            // When link_status is 2, the row is shown selected with a disabled seek bar, and no
            // listeners are attached to it.
            if (2 == device.getLink_status()) {
                seekBar.setEnabled(false);

                selectView.setImageDrawable(null);

                selectView.setTag("true");
                selectView.setImageResource(R.mipmap.on_choose_icon);

            } else {
                durationText.setText(context.getString(R.string.unlinked));
                // The tag must be set before bindControls, because its listeners read the sensor
                // id from it.
                seekBar.setTag(device.getId());
                // The row is first reset to the unlinked state, then switched to the linked state
                // below if the map holds this sensor.
                seekBar.setProgress(10);
                seekBar.setEnabled(false);

                selectView.setTag("false");
                selectView.setImageDrawable(null);

                bindControls(selectView, seekBar, durationText, links, control.getId());

                if (links.containsKey(device.getId())) {
                    // Integer division turns stored seconds back into progress; 70 gives 7, and 75
                    // also gives 7.
                    int seekProgress = links.get(device.getId()) / 10;

                    durationText.setText(formatDuration(seekProgress));

                    seekBar.setEnabled(true);
                    // The listeners are already attached, so a change here runs onProgressChanged.
                    // That writes the same duration text, or the red label at progress 0.
                    seekBar.setProgress(seekProgress);

                    selectView.setTag("true");
                    selectView.setImageResource(R.mipmap.on_choose_icon);
                }
            }
        }

        return layout;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One extra position per group holds the find_view row.
        return children.size() + 1;
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groups.get(groupPosition).getId();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.inflater_control_link_group, null);

        TextView nameView = (TextView) layout.findViewById(R.id.control_name);
        ImageView iconView = (ImageView) layout.findViewById(R.id.sensor_icon);

        Device device = (Device) getGroup(groupPosition);

        nameView.setText(device.getDevice_name());
        iconView.setImageResource(iconHelper.getIconResId(device.getDevice_type()));

        return layout;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Collapsing every other position keeps at most one group open. listener is called without
        // a null check.
        for (int pos = 0; groups.size() > pos; pos++) {
            if (pos != groupPosition)
                listener.onCollapseGroup(pos);
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }


    /**
     * onLinkChanged receives each rebuilt link, and onCollapseGroup receives the positions of
     * groups to close.
     */
    public interface ControlLinkListener {
        void onLinkChanged(ControlLink link);

        void onCollapseGroup(int groupPosition);
    }
}
