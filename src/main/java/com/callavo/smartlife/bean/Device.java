/*
 * ORMLite entity for rows of table_device. It holds a device's addressing (MAC, short address,
 * cluster), its name and type, its last value, link metrics, and the gateway, alert and security
 * flags. Each annotated field maps to a column of the same name, and the database assigns the id
 * on insert. Most members are plain accessors. The two profile-related ones turn a missing profile
 * name into an empty string, so callers, including is_alert_area, never see null.
 */
package com.callavo.smartlife.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "table_device")
public class Device {
    /**
     * Boxed Long, so it stays null until ORMLite fills it from the generated key on create.
     */
    @DatabaseField(generatedId = true)
    private Long id;
    @DatabaseField
    private int control_type;
    @DatabaseField
    private String device_type;
    @DatabaseField
    private String mac_address;
    @DatabaseField
    private String device_name;
    @DatabaseField
    private String short_address;
    @DatabaseField
    private String cluster_id;
    @DatabaseField
    private boolean is_gateway;
    // for alert selected
    @DatabaseField
    private boolean isAlert;
    /**
     * Kept separately from isAlert; no method here derives one flag from the other.
     */
    @DatabaseField
    private boolean isSecurity;
    // the relate profile name for security alert
    @DatabaseField
    private String profileName;
    @DatabaseField
    private String device_value;
    @DatabaseField
    private int link_quality;
    @DatabaseField
    private int link_status;


    public String getCluster_id() {
        return cluster_id;
    }

    public int getControl_type() {
        return control_type;
    }

    public String getDevice_name() {
        return device_name;
    }

    public String getDevice_type() {
        return device_type;
    }

    public String getDevice_value() {
        return device_value;
    }

    public Long getId() {
        return id;
    }

    public int getLink_quality() {
        return link_quality;
    }

    public int getLink_status() {
        return link_status;
    }

    public String getMac_address() {
        return mac_address;
    }

    public String getShort_address() {
        return short_address;
    }

    public boolean isAlert() {
        return isAlert;
    }

    public boolean isSecurity() {
        return isSecurity;
    }

    /**
     * Returns "" when the stored name is null or empty, so the result is always non-null and
     * callers can call length() on it directly.
     */
    public String getProfileName(){
        if(profileName == null || profileName.length() <= 0)
            return "";
        return profileName;
    }

    /**
     * True only for names of two or more characters: "Home" has length 4 and gives true, while ""
     * (from a null name) and a single-character name such as "A" give false.
     */
    public boolean is_alert_area(){
        return getProfileName().length() > 1;
    }


    public boolean is_gateway() {
        return is_gateway;
    }

    public void setAlert(boolean isAlert) {
        this.isAlert = isAlert;
    }

    public void setCluster_id(String cluster_id) {
        this.cluster_id = cluster_id;
    }

    public void setControl_type(int control_type) {
        this.control_type = control_type;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public void setDevice_value(String device_value) {
        this.device_value = device_value;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIs_gateway(boolean is_gateway) {
        this.is_gateway = is_gateway;
    }

    public void setLink_quality(int link_quality) {
        this.link_quality = link_quality;
    }

    public void setLink_status(int link_status) {
        this.link_status = link_status;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setSecurity(boolean isSecurity) {
        this.isSecurity = isSecurity;
    }

    public void setShort_address(String short_address) {
        this.short_address = short_address;
    }

}
