/*
 * ORMLite entity for table_setting_log, with one row per setup event on a device MAC, holding the
 * event's value, the user string and a Unix time. As in DeviceLog, the time is stored as a raw
 * Long. getDatetime formats it through DataFormatUtil.formatUnixTime for display, and
 * getDatetimeUnix returns the stored number.
 */
package com.callavo.smartlife.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.callavo.smartlife.objs.DataFormatUtil;

import java.text.DateFormat;

@DatabaseTable(tableName = "table_setting_log")
public class SettingLog {
    DateFormat df;
    /**
     * Null until ORMLite sets the generated key on create.
     */
    @DatabaseField(generatedId = true)
    private Long id;
    @DatabaseField
    private String mac_address;
    // setup event log
    @DatabaseField
    private String event;
    // the value of the event
    @DatabaseField
    private String value;
    @DatabaseField
    private String user;
    // unix time value
    @DatabaseField
    private Long datetime;

    /**
     * Computed on each call from the current datetime, so the string tracks later setDatetime
     * calls.
     */
    public String getDatetime() {
        return DataFormatUtil.formatUnixTime(datetime);
    }

    public Long getDatetimeUnix(){
        return datetime;
    }

    public String getEvent() {
        return event;
    }

    public Long getId() {
        return id;
    }

    public String getMac_address() {
        return mac_address;
    }

    public String getUser() {
        return user;
    }

    public String getValue() {
        return value;
    }


    public void setDatetime(Long datetime) {
        this.datetime = datetime;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
