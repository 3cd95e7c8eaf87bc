/*
 * Holds a facility's id and name read from a server JSON object. Only the name has a getter, so
 * the id is read but never handed out by this class.
 */
package com.renrenor.batamciti.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FacilityModel {
    String id;
    String name;

    /**
     * Keys id and name. A JSONException leaves the remaining fields null.
     */
    public FacilityModel(JSONObject obj) {
        try {
            id = obj.getString("id");
            name = obj.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return this.name;
    }
}
