package com.brivolio.brivolio.beans;

import org.dalvelor.JSONUtils;
import org.json.JSONObject;

/**
 * One time slot of a TimesDialog. Only an available flag of "Y" makes it bookable.
 */
public class ATime {

    private String time;
    private String available;

    public ATime() {
    }

    /**
     * Reads a slot of the facilityTimes reply: {"time": "09:00", "available": "Y"}.
     */
    public ATime(JSONObject json) {
        this.time = JSONUtils.getString(json, "time");
        this.available = JSONUtils.getString(json, "available");
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAvailable() {
        return available;
    }

    public void setAvailable(String available) {
        this.available = available;
    }
}
