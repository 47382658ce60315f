/*
 * Persisted ORMLite record in table_control_link that pairs a device id with a link_device string.
 * The database generates the id on insert, and the rest of the class is plain getters and setters.
 */
package com.callavo.smartlife.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "table_control_link")
public class ControlLink {
    @DatabaseField(generatedId = true)
    private Long id;
    @DatabaseField
    private Long device_id;

    @DatabaseField
    private String link_device;


    public Long getDevice_id() {
        return device_id;
    }

    public Long getId() {
        return id;
    }

    public String getLink_device() {
        return link_device;
    }

    public void setDevice_id(Long device_id) {
        this.device_id = device_id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLink_device(String link_device) {
        this.link_device = link_device;
    }
}
