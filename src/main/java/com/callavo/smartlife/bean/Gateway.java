/*
 * ORMLite entity for rows of the table named table_geteway. It describes a gateway by its MAC
 * address, WAN MAC, name and a wireless_2 string, plus a master flag. The id column is generated
 * on insert, and all other members are plain accessors.
 */
package com.callavo.smartlife.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "table_geteway")
public class Gateway {
    /**
     * Null until ORMLite assigns the generated key on create.
     */
    @DatabaseField(generatedId = true)
    private Long id;
    @DatabaseField
    private String mac_address;
    @DatabaseField
    private String gateway_name;
    @DatabaseField
    private String wan_mac;
    @DatabaseField
    private String wireless_2;
    /**
     * Exposed as isMaster() and setMaster(), the bean-style pair for a boolean whose field name
     * already starts with is.
     */
    @DatabaseField
    private boolean isMaster;

    public String getGateway_name() {
        return gateway_name;
    }

    public Long getId() {
        return id;
    }

    public String getMac_address() {
        return mac_address;
    }

    public String getWan_mac() {
        return wan_mac;
    }

    public String getWireless_2() {
        return wireless_2;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public void setGateway_name(String gateway_name) {
        this.gateway_name = gateway_name;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public void setMaster(boolean isMaster) {
        this.isMaster = isMaster;
    }

    public void setWan_mac(String wan_mac) {
        this.wan_mac = wan_mac;
    }

    public void setWireless_2(String wireless_2) {
        this.wireless_2 = wireless_2;
    }
}
