package com.brivolio.brivolio.beans;

import org.dalvelor.JSONUtils;
import org.json.JSONObject;

import java.util.List;

/**
 * A defect category of the category reply:
 * {"maincategory": "Plumbing", "subcategory": ["Leak", "Clogged drain"]}.
 */
public class DefectCategory {

    private String mainCategory;
    private List<String> subCategory;

    public DefectCategory(JSONObject json) {
        this.mainCategory = JSONUtils.getString(json, "maincategory");
        // An absent list gives an empty one.
        this.subCategory = JSONUtils.getArrayString(json, "subcategory");
    }

    public String getMainCategory() {
        return mainCategory;
    }

    public List<String> getSubCategory() {
        return subCategory;
    }
}
