/*
 * Holds one transport category, either parsed from server JSON or built directly from an id and a
 * name, and exposes both through getters.
 */
package com.renrenor.batamciti.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TransportCategoryModel {
    String id;
    String name;

    /**
     * Keys id and name. A JSONException leaves the remaining fields null.
     */
    public TransportCategoryModel(JSONObject obj) {
        try {
            id = obj.getString("id");
            name = obj.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a category without JSON, so a field is null only if the caller passes null.
     */
    public TransportCategoryModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The category id as text; screens pass it on as the "category_id" string extra.
     */
    public String getID() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
