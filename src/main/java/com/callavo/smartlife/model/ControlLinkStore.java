/*
 * Keeps device-to-sensor control links in the local ORMLite database and converts them between the
 * gateway's flat message format and stored rows. setAllControlLinks groups gateway entries by
 * controlled-device MAC and then by sensor MAC. It saves one ControlLink per known device, whose
 * link_device is a JSON array of per-sensor settings with ';'-joined cluster ids and limits.
 * sendLinkSettings reverses this, expanding each stored sensor setting into one entry per cluster
 * and limit and publishing them all together. refreshFromServer sends an MQTT request on a
 * background thread and answers with the stored security devices.
 */
package com.callavo.smartlife.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.callavo.smartlife.NhrApp;
import com.callavo.smartlife.bean.ControlLink;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.database.DatabaseHelper;
import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.util.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlLinkStore {

    Context context;
    DatabaseHelper dbHelper;
    /**
     * Left null when getDao throws in the constructor.
     */
    Dao<ControlLink, Long> linkDao;
    Dao<Device, Long> deviceDao;
    /**
     * Shared by all device lookups: getSecurityDevices, getDeviceById and getControlDevices
     * replace it with a fresh builder, while getDeviceByMac and queryDeviceById reuse whatever is
     * stored here.
     */
    QueryBuilder deviceQueryBuilder;
    /**
     * Set by getInstance on first call; the constructor is public, so further instances can still
     * be created directly.
     */
    static ControlLinkStore instance;
    /**
     * Created lazily by saveControlLink or getLinkByDeviceId and then reused for later link
     * lookups.
     */
    QueryBuilder linkQueryBuilder;

    public static synchronized ControlLinkStore getInstance(Context c) {
        if (instance == null) {
            instance = new ControlLinkStore(c);
        }
        return instance;
    }

    public ControlLinkStore(Context c) {
        context = c;
        dbHelper = DatabaseHelper.getInstance(context);
        if (linkDao == null) {
            try {
                linkDao = dbHelper.getDao(ControlLink.class);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
        if (deviceDao == null) {
            try {
                deviceDao = dbHelper.getDao(Device.class);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Sends the request from a new thread. On success the callback receives the currently stored
     * security devices; on failure only onComplete is called, never onDevicesLoaded.
     */
    public void refreshFromServer(DeviceListCallback callback) {
        Thread th1 = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject data = new JSONObject();
                try {
                    data.put("C", "RT");
                    data.put("B", "LS");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                NhrApp.getDataStore().requestResult(data.toString(), new MqttCallbacks.ResultCallback() {

                    @Override
                    public void onSuccess() {
                        callback.onDevicesLoaded(getSecurityDevices());
                    }

                    @Override
                    public void onFailure() {
                        callback.onComplete();
                    }

                });
            }
        });
        th1.start();
    }

    /**
     * Pass one merges the entries into linksByDevice, keyed by device MAC "M" and then sensor MAC
     * "O". Pass two saves one ControlLink per device MAC found in the device table. A JSON error
     * on one entry calls onError and moves on to the next entry, and onSuccess is still called
     * after both passes.
     */
    public void setAllControlLinks(final JSONArray links, LinkResultCallback callback) {
        Logger.debug("msg","=====setAllControlLink====="+String.valueOf(links.length()));
        dbHelper.clearControlLink();
        Map<String, Map<String, JSONObject>> linksByDevice = new HashMap<String, Map<String, JSONObject>>();
        for (int lc = 0; links.length() > lc; lc++) {
            try {
                JSONObject link = links.getJSONObject(lc);
                JSONObject sensorData = new JSONObject();
                Map<String, JSONObject> sensorLinks = new HashMap<String, JSONObject>();
                // Reuses the settings object already built for this device and sensor pair, so
                // several entries for one sensor fold into a single JSON object.
                if (linksByDevice.containsKey(link.getString("M"))) {
                    sensorLinks = linksByDevice.get(link.getString("M"));
                    if (sensorLinks.containsKey(link.getString("O"))) {
                        sensorData = sensorLinks.get(link.getString("O"));
                    }
                }
                // Entries whose sensor MAC is not in the device table are skipped entirely;
                // sensor_pid, alert_second and switch_status are overwritten by each later entry
                // for the same pair.
                Device sensor = getDeviceByMac(link.optString("O"));
                if (sensor != null) {
                    sensorData.put("sensor_pid", sensor.getId());
                    sensorData.put("alert_second", link.optString("K"));
                    sensorData.put("switch_status", link.optInt("V") == 1 ? true : false);
                    String clusterId = link.optString("I");
                    // Appends each new cluster id with a trailing ';', so entries with I=0402 and
                    // then I=0405 give cluster_id "0402;0405;". The check is a substring test on
                    // the joined string.
                    if (!sensorData.optString("cluster_id").contains(clusterId)) {
                        sensorData.put("cluster_id", sensorData.optString("cluster_id") + clusterId + ";");
                    }
                    // F selects which limit list receives Q: F=3 with Q=10 appends "10;" to
                    // lower_limit, F=4 appends to upper_limit, F=6 appends "0;" to both, and any
                    // other F appends nothing. Limits are appended even when the cluster id was
                    // already present.
                    switch (link.getInt("F")) {
                        case 3:
                            sensorData.put("lower_limit", sensorData.optString("lower_limit") + String.valueOf(link.optInt("Q")) + ";");
                            break;
                        case 4:
                            sensorData.put("upper_limit", sensorData.optString("upper_limit") + String.valueOf(link.optInt("Q")) + ";");
                            break;
                        case 6:
                            sensorData.put("upper_limit", sensorData.optString("upper_limit") + "0;");
                            sensorData.put("lower_limit", sensorData.optString("lower_limit") + "0;");
                            break;
                    }
                    sensorLinks.put(link.getString("O"), sensorData);
                    linksByDevice.put(link.getString("M"), sensorLinks);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onError(e.toString());
            }
        }
        for (String mac : linksByDevice.keySet()) {
            ControlLink controlLink = new ControlLink();
            // Devices whose MAC is not stored are dropped together with all their sensor settings.
            Device device = getDeviceByMac(mac);

            if (device != null) {
                controlLink.setDevice_id(device.getId());
                Map<String, JSONObject> device_links = linksByDevice.get(mac);
                JSONArray link_devices = new JSONArray();
                for (String sensor_mac : device_links.keySet()) {
                    link_devices.put(device_links.get(sensor_mac));
                }
                // The array holds the per-sensor objects in HashMap iteration order.
                controlLink.setLink_device(link_devices.toString());
                // Saved without a callback, so a failed save only prints the stack trace.
                saveControlLink(controlLink,null);
            }
        }
        callback.onSuccess();
    }

    /**
     * createOrUpdate inserts or updates the row by its id. With a callback, any non-negative
     * changed-line count, including 0, counts as success; an SQLException never reaches the
     * callback.
     */
    private void saveControlLink(ControlLink link,LinkResultCallback callback) {
        if (linkQueryBuilder == null) {
            linkQueryBuilder = linkDao.queryBuilder();
        }
        try {
            Dao.CreateOrUpdateStatus status = linkDao.createOrUpdate(link);
            if (callback != null) {
                int result = status.getNumLinesChanged();
                if (result > -1) {
                    callback.onSuccess();
                } else {
                    callback.onError("不明的錯誤原因");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one gateway entry from a sensor setting produced by setAllControlLinks. For
     * limit_type 3 or 4 the value is the i-th ';'-separated item of lower_limit or upper_limit, so
     * upper_limit "30;" with i=0 gives Q "30"; type 6 always sends Q 0. Without sensor_pid an
     * empty object is returned. Exceptions other than JSONException, such as an index past the
     * list, propagate to the caller.
     */
    private JSONObject buildLimit(String cluster_id, String mac, JSONObject link_setting, int i, int limit_type) {

        JSONObject limit = new JSONObject();
        try {
            if (link_setting.has("sensor_pid")) {
                limit.put("I", cluster_id);//cluster_id
                limit.put("M", mac);//device_mac
                Device device = getDeviceById(link_setting.getLong("sensor_pid"));
                limit.put("O", device.getMac_address());//sensor_mac
                limit.put("V", (link_setting.getBoolean("switch_status") ? 1 : 0));//switch_status
                limit.put("K", link_setting.getInt("alert_second"));//alert_second
                switch (limit_type) {
                    case 6:
                        limit.put("Q", 0);//limit
                        limit.put("F", limit_type);//cmd_id
                        break;
                    case 4:
                        limit.put("Q", link_setting.getString("upper_limit").split(";")[i]);//limit
                        limit.put("F", limit_type);//cmd_id
                        break;
                    case 3:
                        limit.put("Q", link_setting.getString("lower_limit").split(";")[i]);//limit
                        limit.put("F", limit_type);//cmd_id
                        break;
                }
            } else {
                Logger.debug("msg","getLimit not found sensor_pid");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return limit;
    }

    /**
     * Publishes every stored link whose device is still stored as one message. "C" is set only
     * inside the loop, so with no links the message holds just an empty "A" array.
     */
    public void sendLinkSettings() {
        List<ControlLink> controlLinks = getAllLinks();
        try {

            JSONArray limits = new JSONArray();
            JSONObject root = new JSONObject();
            for (ControlLink link : controlLinks) {
                root.put("C", "LS");
                // Links whose device row no longer exists are skipped.
                Device d = queryDeviceById(link.getDevice_id());
                if (d == null)
                    continue;
                String device_mac = d.getMac_address();
                JSONArray link_settings;
                if (link.getLink_device()!=null && link.getLink_device().length() > 0) {
                    link_settings = new JSONArray(link.getLink_device());
                    if (link_settings.length() > 0) {
                        for (int i = 0; link_settings.length() > i; i++) {
                            JSONObject ls = link_settings.getJSONObject(i);
                            if (!ls.has("sensor_pid"))
                                continue;

                            try {
                                // Cluster position c also indexes the limit lists, so cluster_id,
                                // upper_limit and lower_limit must stay in step. An exception for
                                // one cluster skips the remaining clusters of that sensor.
                                String[] cluster_ids = ls.getString("cluster_id").split(";");
                                for(int c=0;cluster_ids.length>c;c++)
                                {
                                    String cid = cluster_ids[c];
                                    // these clusters carry both an upper and a lower limit
                                    if (cid.equals("0402") || cid.equals("0405")) {
                                        limits.put(buildLimit(cid, device_mac, ls, c, 4));
                                        limits.put(buildLimit(cid, device_mac, ls, c, 3));
                                    } else {
                                        limits.put(buildLimit(cid, device_mac, ls, c, 6));
                                    }
                                }
                            } catch (Exception e) {
                                Logger.debug("msg", "limits prepare-> Error");
                            }
                        }
                    }
                }
            }

            // Entries from all links go out in a single publish call.
            root.put("A", limits);
            NhrApp.getDataStore().publishToGateway(root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no device has this MAC; if the query throws, it returns the empty Device
     * created here instead.
     */
    private Device getDeviceByMac(String mac) {
        Device device = new Device();
        try {
            if (deviceQueryBuilder == null) {
                deviceQueryBuilder = deviceDao.queryBuilder();
            }
            deviceQueryBuilder.where().eq("mac_address", mac);
            device = (Device) deviceQueryBuilder.queryForFirst();
        } catch (SQLException e) {
            Logger.debug("msg", "getDeviceForMacAddress err ");
            e.printStackTrace();
        }
        if (device == null) Logger.debug("msg", "getDeviceForMacAddress -- Mac not found" + mac);
        return device;
    }

    /**
     * Same results as getDeviceByMac, but matched on id and without logging.
     */
    private Device queryDeviceById(Long id) {
        Device device = new Device();
        try {
            if (deviceQueryBuilder == null) {
                deviceQueryBuilder = deviceDao.queryBuilder();
            }
            deviceQueryBuilder.where().eq("id", id);
            device = (Device) deviceQueryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return device;
    }

    public interface DeviceListCallback {
        void onDevicesLoaded(List<Device> devices);

        void onComplete();
    }

    public interface LinkResultCallback {
        void onSuccess();

        void onError(String msg);
    }

    /**
     * Returns null if the query throws; the return in finally also discards any unchecked
     * exception.
     */
    private List<ControlLink> getAllLinks() {
        List<ControlLink> links = null;
        try {
            links = linkDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            return links;
        }
    }

    /**
     * Returns null when no link matches the device id, or an empty ControlLink if the query
     * throws.
     */
    public ControlLink getLinkByDeviceId(Long id) {
        if (linkQueryBuilder == null) {
            linkQueryBuilder = linkDao.queryBuilder();
        }
        ControlLink link = new ControlLink();
        try {
            linkQueryBuilder.where().eq("device_id", id);
            link = (ControlLink) linkQueryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return link;
    }


    /**
     * Replaces the shared deviceQueryBuilder with a new one on each call; returns an empty list if
     * the query throws.
     */
    public List<Device> getSecurityDevices() {
        List<Device> devices = new ArrayList<Device>();
        try {
            deviceQueryBuilder = deviceDao.queryBuilder();
            deviceQueryBuilder.where().eq("control_type", 0).and().eq("isSecurity", true);
            devices = deviceQueryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return devices;
    }

    public Device getDeviceById(Long id) {
        Device device = new Device();
        try {
            deviceQueryBuilder = deviceDao.queryBuilder();
            deviceQueryBuilder.where().eq("id", id);
            device = (Device) deviceQueryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return device;
    }

    public void updateLink(ControlLink link, LinkResultCallback callback) {
        saveControlLink(link,callback);
    }

    /**
     * Matches control_type 1 or link_status 2, so a device meeting both conditions still appears
     * once.
     */
    public List<Device> getControlDevices() {
        List<Device> devices = new ArrayList<Device>();
        try {
            deviceQueryBuilder = deviceDao.queryBuilder();
            deviceQueryBuilder.where().eq("control_type", 1).or().eq("link_status", 2);
            devices = deviceQueryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return devices;
    }
}
