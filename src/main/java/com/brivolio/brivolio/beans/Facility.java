package com.brivolio.brivolio.beans;

import org.dalvelor.JSONUtils;
import org.json.JSONObject;

/**
 * A bookable facility of the facilities reply:
 * {"facilityid": "3", "name": "BBQ Pit", "image": "http://...", "needspayment": "1"}.
 */
public class Facility {

    private String facilityid;
    private String name;
    private String image;
    private String needspayment;

    public Facility(JSONObject json) {
        this.facilityid = JSONUtils.getString(json, "facilityid");
        this.name = JSONUtils.getString(json, "name");
        this.image = JSONUtils.getString(json, "image");
        this.needspayment = JSONUtils.getString(json, "needspayment");
    }

    public String getFacilityid() {
        return facilityid;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    /** "1" when a payment proof must be attached to the booking. */
    public String getNeedspayment() {
        return needspayment;
    }

    /** The name, which is what an ArrayAdapter shows. */
    @Override
    public String toString() {
        return name;
    }
}
