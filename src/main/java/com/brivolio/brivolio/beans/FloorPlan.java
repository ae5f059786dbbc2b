package com.brivolio.brivolio.beans;

import org.dalvelor.JSONUtils;
import org.json.JSONObject;

/**
 * A floor plan of the floor plans reply: {"floorplanid": "7", "url": "http://...", "label": "Level 1"}.
 */
public class FloorPlan {

    private String floorplanid;
    private String url;
    private String label;

    public FloorPlan(JSONObject json) {
        this.floorplanid = JSONUtils.getString(json, "floorplanid");
        this.url = JSONUtils.getString(json, "url");
        this.label = JSONUtils.getString(json, "label");
    }

    public String getFloorplanid() {
        return floorplanid;
    }

    public String getUrl() {
        return url;
    }

    public String getLabel() {
        return label;
    }

    /** The label, which is what an ArrayAdapter shows. */
    @Override
    public String toString() {
        return label;
    }
}
