/*
 * ORMLite entity for table_device_log, recording one value reported for a device MAC and cluster
 * together with a Unix time. The time is kept as a raw Long column and exposed two ways.
 * getDatetime hands it to DataFormatUtil.formatUnixTime for a display string, while
 * getDatetimeUnix returns the stored number for sorting or comparison.
 */
package com.callavo.smartlife.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.callavo.smartlife.objs.DataFormatUtil;

import java.text.DateFormat;

@DatabaseTable(tableName = "table_device_log")
public class DeviceLog {
    DateFormat df;

    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private String imP;
    @DatabaseField
    private String mac_address;
    @DatabaseField
    private String cluster;
    @DatabaseField
    private String value;

    // unix time value
    @DatabaseField
    private Long datetime;

    public String getCluster() {
        return cluster;
    }

    /**
     * Formats on every call instead of caching, so a later setDatetime shows up in the next
     * result.
     */
    public String getDatetime() {
        return DataFormatUtil.formatUnixTime(datetime);
    }

    public Long getDatetimeUnix(){
        return datetime;
    }

    public Long getId() {
        return id;
    }

    public String getImP() {
        return imP;
    }

    public String getMac_address() {
        return mac_address;
    }

    public String getValue() {
        return value;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public void setDatetime(Long datetime) {
        this.datetime = datetime;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setImP(String imP) {
        this.imP = imP;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
