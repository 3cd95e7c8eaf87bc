/*
 * Carries the summary of an area (id, name and two photo strings), built from JSON or explicit
 * values and flattened into a Parcel as a four-string array.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AreaShortModel implements Parcelable {
    long id;
    String name;
    String photo_t;
    String photo_s;

    public AreaShortModel(JSONObject obj) {
        try {
            this.id = obj.getLong("id");
            this.name = obj.getString("name");
            this.photo_t = obj.getString("photo_t");
            this.photo_s = obj.getString("photo_s");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public AreaShortModel(int mid, String mNama, String mFotot, String mFotos){
        this.id   = mid;
        this.name = mNama;
        this.photo_t = mFotot;
        this.photo_s = mFotos;
    }

    public Long getID(){ return id; }
    public String getName(){
        return name;
    }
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
        // The id is written as decimal text, for example 42 becomes "42", and parsed back with
        // Long.parseLong; the order here fixes the indices read in the Parcel constructor.
        dest.writeStringArray(new String[] {
                String.format("%d", id),
                name,
                photo_t,
                photo_s});
    }

    public static final Parcelable.Creator<AreaShortModel> CREATOR = new Parcelable.Creator<AreaShortModel>() {
        public AreaShortModel createFromParcel(Parcel in) {
            return new AreaShortModel(in);
        }

        public AreaShortModel[] newArray(int size) {
            return new AreaShortModel[size];
        }
    };

    public AreaShortModel(Parcel in) {
        // Length must be exactly four to match the written array.
        String[] data = new String[4];

        in.readStringArray(data);
        this.id = Long.parseLong(data[0]);
        this.name = data[1];
        this.photo_t = data[2];
        this.photo_s = data[3];
    }
}
