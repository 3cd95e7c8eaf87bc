/*
 * Holds one info record read from JSON or given directly, with getters only; unlike the parcelable
 * models it keeps a status and may leave the category id null.
 */
package com.renrenor.batamciti.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Info {
    int id;
    String info_type_id;
    String category_id;
    String title;
    String description;
    String photo_t;
    String photo_s;
    String status;

    public Info(JSONObject obj) throws JSONException {
        try {
            this.id = obj.getInt("id");
            this.title = obj.getString("title");
            // isNull is true for both an absent key and a JSON null; in either case category_id
            // stays Java null rather than becoming the text "null".
            if(!obj.isNull("category_id"))
                this.category_id = obj.getString("category_id");
            this.info_type_id = obj.getString("info_type_id");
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
     * Parameter order differs from field order: the category id comes before the info type id.
     */
    public Info(int mID, String category_id, String info_type_id, String mTitle, String mDesc, String mPhotoLink, String mPhotosLink, String status){
        this.id = mID;
        this.info_type_id = info_type_id;
        this.category_id = category_id;
        this.title = mTitle;
        this.description = mDesc;
        this.photo_t = mPhotoLink;
        this.photo_s = mPhotosLink;
        this.status = status;
    }

    public int getID() { return this.id; }
    public String getInfoTypeID() { return this.info_type_id; }
    public String getCategoryID() { return this.category_id; }
    public String getTitle() { return this.title; }
    public String getDescription() { return this.description; }
    public String getPhotoT() { return this.photo_t; }
    public String getPhotoS() { return this.photo_s; }
    public String getStatus() { return this.status; }
}
