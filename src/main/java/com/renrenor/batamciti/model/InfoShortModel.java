/*
 * Carries the summary of an info entry and can be passed through a Parcel as five strings. Three
 * constructors fill different subsets. The short one sets only the id, name and info type id, and
 * the JSON one adds the two photo strings. The six-argument one also sets the category id.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoShortModel implements Parcelable {
    long id;
    String name;
    String info_type_id;
    String category_id;
    String photo_t;
    String photo_s;

    public InfoShortModel(int mID, String mName, String mInfoTypeID){
        this.id   = mID;
        this.name = mName;
        this.info_type_id = mInfoTypeID;
    }

    /**
     * Does not read "category_id"; a missing key is logged, and later fields keep their defaults.
     */
    public InfoShortModel(JSONObject obj) {
        try {
            this.id = obj.getLong("id");
            this.name = obj.getString("name");
            this.info_type_id = obj.getString("info_type_id");
            this.photo_t = obj.getString("photo_t");
            this.photo_s = obj.getString("photo_s");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parameter order is id, info type id, category id, name, then photos, which is not the order
     * used by the short constructor.
     */
    public InfoShortModel(int id, String info_type_id, String category_id, String name, String photo_t, String photo_s){
        this.id = id;
        this.info_type_id = info_type_id;
        this.category_id = category_id;
        this.name   = name;
        this.photo_t = photo_t;
        this.photo_s = photo_s;
    }

    public Long getID(){ return id; }
    public String getName(){ return name; }
    public String getInfoTypeID(){ return info_type_id; }
    public String getCategoryID(){ return category_id; }
    public String getPhotoT(){
        return photo_t;
    }
    public String getPhotoS(){
        return photo_s;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // category_id is not included, so an instance rebuilt from the parcel returns null from
        // getCategoryID.
        dest.writeStringArray(new String[] {
                String.format("%d", id),
                name,
                info_type_id,
                photo_t,
                photo_s});
    }

    public static final Parcelable.Creator<InfoShortModel> CREATOR = new Parcelable.Creator<InfoShortModel>() {
        public InfoShortModel createFromParcel(Parcel in) {
            return new InfoShortModel(in);
        }

        public InfoShortModel[] newArray(int size) {
            return new InfoShortModel[size];
        }
    };

    public InfoShortModel(Parcel in) {
        // Must hold exactly five entries to match the written array.
        String[] data = new String[5];

        in.readStringArray(data);
        this.id = Long.parseLong(data[0]);
        this.name = data[1];
        this.info_type_id = data[2];
        this.photo_t = data[3];
        this.photo_s = data[4];
    }
}
