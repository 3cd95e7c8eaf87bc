/*
 * Holds one country read from a server JSON object and exposes its id, name and nationality; the
 * constructor sets the fields once and nothing changes them afterwards.
 */
package com.renrenor.batamciti.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryModel {
    String id;
    String name;
    String nationality;

    /**
     * Keys id (a country code such as "SG"), name and nationality. A JSONException leaves the
     * remaining fields null.
     */
    public CountryModel(JSONObject obj) {
        try {
            // Keys are read in order, so a missing name leaves nationality null as well while id
            // stays set.
            id = obj.getString("id");
            name = obj.getString("name");
            nationality = obj.getString("nationality");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getID() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getNationality() {
        return this.nationality;
    }
}
