package com.renrenor.batamciti.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryModel {
    String photo_t;
    String photo_s;
    String title;

    /**
     * Keys photo_t, photo_s and title. A JSONException leaves the remaining fields null.
     */
    public GalleryModel(JSONObject obj) {
        try {
            photo_t = obj.getString("photo_t");
            photo_s = obj.getString("photo_s");
            title = obj.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getPhotoT() {
        return this.photo_t;
    }

    public String getPhotoS() {
        return this.photo_s;
    }

    public String getTitle() {
        return this.title;
    }
}
