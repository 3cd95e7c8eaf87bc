/*
 * Holds one area record, filled either from a JSON object or from explicit values, and exposes its
 * fields through read-only getters with no further processing.
 */
package com.renrenor.batamciti.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Area {
    int id;
    String name;
    String description;
    String photo_t;
    String photo_s;
    String status;

    /**
     * Every key is required; a missing or mistyped key logs the stack trace and is rethrown, so
     * the caller never receives a partly filled Area.
     */
    public Area(JSONObject obj) throws JSONException {
        try {
            this.id = obj.getInt("id");
            this.name = obj.getString("name");
            this.description = obj.getString("description");
            this.photo_t = obj.getString("photo_t");
            this.photo_s = obj.getString("photo_s");
            this.status = obj.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Stores the arguments as given, without checks, in parameter order.
     */
    public Area(int mid, String mNama, String mDeskripsi, String mFotot, String mFotos, String mStatus){
        this.id   = mid;
        this.name = mNama;
        this.description = mDeskripsi;
        this.photo_t = mFotot;
        this.photo_s = mFotos;
        this.status = mStatus;
    }

    public int getID(){
        return id;
    }
    public String getName(){
        return name;
    }
    public String getDescription(){
        return description;
    }
    public String getPhotoT(){
        return photo_t;
    }
    public String getPhotoS(){
        return photo_s;
    }
    public String getStatus(){
        return status;
    }
}
