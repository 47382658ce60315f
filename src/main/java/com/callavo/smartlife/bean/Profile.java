/*
 * ORMLite entity for table_alert_area: a named profile with an alert flag and an alert_sensor
 * string. Both string getters turn null or empty into "", so readers always get a non-null value.
 * The setters store whatever is passed, including null.
 */
package com.callavo.smartlife.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "table_alert_area")
public class Profile {
    @DatabaseField(generatedId = true)
    private Long id;
    @DatabaseField
    private String profile_name;

    @DatabaseField
    private boolean is_alert;

    @DatabaseField
    private String alert_sensor;


    /**
     * Empty and null give the same "" result, so callers cannot tell an unset column from a blank
     * one.
     */
    public String getAlert_sensor() {
        if(alert_sensor == null || alert_sensor.length() < 1)
            return "";

        return alert_sensor;
    }

    public Long getId() {
        return id;
    }

    public String getProfile_name() {
        if(profile_name == null || profile_name.length() < 1)
            return "";

        return profile_name;
    }

    public boolean is_alert() {
        return is_alert;
    }

    public void setAlert_sensor(String alert_sensor) {
        this.alert_sensor = alert_sensor;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIs_alert(boolean is_alert) {
        this.is_alert = is_alert;
    }

    public void setProfile_name(String profile_name) {
        this.profile_name = profile_name;
    }


}
