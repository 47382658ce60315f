/*
 * Drives an expandable list where each group is a Profile and each group's children are the shared
 * device list plus one final action row. A profile's watched devices are kept as a
 * semicolon-separated id string in its alert_sensor field. parseAlertIds reads one profile's
 * string to draw check marks, while loadAlertIds gathers ids from all profiles into alertDeviceIds
 * so that a device already watched somewhere cannot be checked again. Toggling a check mark or the
 * group switch edits the Profile in place and hands it to the listener's saveProfile; rename,
 * delete and collapsing of other groups also go through the listener.
 */
package com.callavo.smartlife.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callavo.smartlife.R;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.bean.Profile;
import com.callavo.smartlife.dialog.AskDialog;
import com.callavo.smartlife.notice.DeviceDisplayTables;

import java.util.ArrayList;
import java.util.List;

public class ProfileExpandableAdapter extends BaseExpandableListAdapter{
    List<Profile> profiles;
    /**
     * Ids watched by any profile, with duplicates kept; rebuilt only by loadAlertIds, which runs
     * from the constructor and from the task posted by setProfiles, so checking or unchecking a
     * device does not change it.
     */
    List<Long> alertDeviceIds = new ArrayList<>();
    List<Device> devices;
    DeviceDisplayTables iconHelper;
    Context context;
    ProfileActionListener listener;

    public void setListener(ProfileActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks through which the adapter hands edits back; saveProfile receives a Profile that
     * has already been modified in place.
     */
    public interface ProfileActionListener{
        //修改配置
        void saveProfile(Profile profile);
        //删除配置
        void deleteProfile(Profile profile);
        //更改名字
        void renameProfile(Profile profile);
        //收起指定组
        void collapseGroup(int group);
    }

    public ProfileExpandableAdapter(Context c, List<Profile> profiles, List<Device> devices) {
        this.context = c;
        this.profiles = profiles;
        this.devices = devices;
        iconHelper = new DeviceDisplayTables(context);
        // Runs after profiles is assigned because it iterates that list.
        loadAlertIds();
    }

    /**
     *设置配置
     */
    public void setProfiles(List<Profile> profiles) {
        this.profiles = profiles;
        // The list is swapped and told at once, so no layout pass sees the new count unannounced.
        // new Handler() binds to the calling thread's Looper, so setProfiles must run on a Looper
        // thread. The refresh runs again, and the ids reload, later.
        notifyDataSetChanged();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                loadAlertIds();
            }
        });
    }

    /**
     * 获取响应组下的 监控的设备ID
     */
    private ArrayList<Long> parseAlertIds(int groupPosition){
        final ArrayList<Long> ids = new ArrayList<>();
        // String.split drops trailing empty strings, so "3;7;" yields "3" and "7"; the length
        // check skips the lone empty piece an empty alert_sensor produces, giving no ids.
        for(String idStr:profiles.get(groupPosition).getAlert_sensor().split(";")){
            if(idStr.length()<1) continue;
            ids.add(Long.parseLong(idStr));
        }
        return ids;
    }

    /**
     *  加载所有的监控设备ids
     */
    private void loadAlertIds(){
        // A fresh list each call, so ids from profiles that were replaced do not linger.
        alertDeviceIds = new ArrayList<>();
        for(Profile p:profiles){
            for(String idStr:p.getAlert_sensor().split(";")){
                if(idStr.length()<1) continue;
                alertDeviceIds.add(Long.parseLong(idStr));
            }
        }
    }

    /**
     * 添加一个监控设备 并提交
     * @param idx 组位置
     * @param sid 设备ID
     */
    private void addAlertSensor(int idx,Long sid){
        Profile profile = profiles.get(idx);
        // Appends with a trailing separator: "3;" plus 7 becomes "3;7;", which parseAlertIds reads
        // back as 3 and 7.
        profile.setAlert_sensor(profile.getAlert_sensor()+sid+";");
        notifyProfileChanged(profile);
    }

    /**
     * 移除一个监听设备 并提交
     * @param idx 组位置
     * @param sid 设备ID
     */
    private void removeAlertSensor(int idx,Long sid){
        Profile profile = profiles.get(idx);
        String[] sids = profile.getAlert_sensor().split(";");
        String remaining = "";
        for (String s:sids){
           // parseLong gives a primitive, so sid is unboxed and the values compare numerically;
           // every piece equal to sid is dropped, e.g. "3;7;" with sid 7 leaves "3;".
           if(Long.parseLong(s)!=sid){
             remaining += s+";";
           }
        }
        profile.setAlert_sensor(remaining);
        notifyProfileChanged(profile);
    }

    private void bindGroupButtons(Button change_name,Button del_profile,final int groupPosition){
        // The profile is captured when the row is built, so both click handlers act on the profile
        // that sat at this position at that time.
        final Profile profile = (Profile)getGroup(groupPosition);
        change_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null){
                    listener.renameProfile(profile);
                }
            }
        });
        del_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion is requested only after the user confirms in the dialog; cancelling
                // does nothing.
                AskDialog ask = new AskDialog(context, context.getString (R.string.del_profile_ask), new AskDialog.AskListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        listener.deleteProfile(profile);
                    }
                });
                ask.show();
            }
        });
    }

    private void notifyProfileChanged(Profile profile){
        if(listener!=null)
            listener.saveProfile(profile);
    }

    @Override
    public Object getChild(int i, int i1) {
        // The group index is ignored, so every group lists the same devices in the same order.
        return devices.get(i1);
    }

    @Override
    public long getChildId(int i, int i1) {
        return devices.get(i1).getId();
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean b, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call and the recycled view is not used; one layout holds
        // both row kinds and visibility picks which one shows.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.inflater_profile_child, null);
        LinearLayout final_layout = (LinearLayout)layout.findViewById(R.id.final_layout);
        LinearLayout sensor_layout = (LinearLayout)layout.findViewById(R.id.sensor_layout);
        // Position devices.size() is the extra row counted by getChildrenCount; with 3 devices,
        // children 0 to 2 are devices and child 3 is the action row.
        if(childPosition==devices.size()){
            //最后一行 是按钮
            sensor_layout.setVisibility(View.GONE);
            final_layout.setVisibility(View.VISIBLE);
            Button change_name = (Button)layout.findViewById(R.id.change_name);
            Button del_profile = (Button)layout.findViewById(R.id.delete_profile);
            bindGroupButtons(change_name,del_profile,groupPosition);
        }else{

            final Device device = (Device)getChild(groupPosition,childPosition);
            // The check mark reflects only this group's own id string, while the click handler
            // below tests alertDeviceIds gathered from all profiles.
            ArrayList<Long> alertIds = parseAlertIds(groupPosition);
            sensor_layout.setVisibility(View.VISIBLE);
            final_layout.setVisibility(View.GONE);
            ImageView icon = (ImageView)layout.findViewById(R.id.device_icon);
            ImageView mark = (ImageView)layout.findViewById(R.id.on_choose);
            TextView name = (TextView)layout.findViewById(R.id.device_name);
            icon.setImageResource(iconHelper.getIconResId(device.getDevice_type()));
            if(alertIds.contains(device.getId())) {
                //包含在里面
                mark.setTag("true");
                mark.setImageResource(R.mipmap.on_choose_icon);
            }else{
                mark.setTag("false");
                mark.setImageDrawable(null);
            }
            mark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean is_set = !Boolean.parseBoolean(v.getTag().toString());
                    // Only adding is blocked: if the device id is in alertDeviceIds, a toast is
                    // shown and the icon, tag and profile stay as they were; unchecking always
                    // goes through.
                    if(alertDeviceIds.contains(device.getId())&&is_set){
                        //已经存在于其他配置项中
                        Toast.makeText(context,context.getString (R.string.not_add_profile), Toast.LENGTH_SHORT).show();
                    }else{
                        if(is_set){
                            ((ImageView)v).setImageResource(R.mipmap.on_choose_icon);
                            addAlertSensor(groupPosition,device.getId());
                        }else{
                            ((ImageView)v).setImageDrawable(null);
                            removeAlertSensor(groupPosition,device.getId());
                        }
                        // The tag changes only in the accepted branch, so after a refused click
                        // the next click asks to add again.
                        v.setTag(String.valueOf(is_set));
                    }
                }
            });
            name.setText(device.getDevice_name());
        }
        return layout;
    }

    @Override
    public int getChildrenCount(int i) {
        //子项为监测设备 和 一个操作项
        return devices.size()+1;
    }

    @Override
    public long getCombinedChildId(long l, long l1) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long l) {
        return 0;
    }

    @Override
    public Object getGroup(int i) {
        return profiles.get(i);
    }

    @Override
    public int getGroupCount() {
        return profiles.size();
    }

    @Override
    public long getGroupId(int i) {
        return profiles.get(i).getId();
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.inflater_profile_group, null);
        TextView profile_name = (TextView)layout.findViewById(R.id.profile_name);
        ImageView profile_switch = (ImageView)layout.findViewById(R.id.profile_switch);
        final Profile profile = (Profile)this.getGroup(i);
        profile_name.setText(profile.getProfile_name());
        boolean is_alert = profile.is_alert();
        // The state is kept as text in the tag, the same way as the device check marks.
        profile_switch.setTag(""+is_alert);
        if(is_alert){
            profile_switch.setImageResource(R.mipmap.switch_on);
        }else{
            profile_switch.setImageResource(R.mipmap.switch_off);
        }
        profile_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the state held in the tag, e.g. tag "false" gives is_set true and the
                // switch_on icon.
                boolean is_set = !Boolean.parseBoolean(v.getTag().toString());
                if(is_set){
                    ((ImageView)v).setImageResource(R.mipmap.switch_on);
                }else{
                    ((ImageView)v).setImageResource(R.mipmap.switch_off);
                }
                v.setTag(is_set+"");
                // The profile is updated before saveProfile so the listener receives the new
                // is_alert value.
                profile.setIs_alert(is_set);
                notifyProfileChanged(profile);
            }
        });
        return layout;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean isEmpty() {
        return false;
    }


    @Override
    public void onGroupExpanded(int groupPosition) {
        // Every other group index is passed to collapseGroup, leaving only groupPosition
        // untouched.
        for(int i=0;profiles.size()>i;i++){
            if(i==groupPosition) continue;
            listener.collapseGroup(i);
        }
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
