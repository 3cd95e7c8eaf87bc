/*
 * Holds the summary fields of a news item: id, name, type, category, two photo references and
 * posting time. It is built from JSON, from explicit values or from a Parcel. The JSON constructor
 * reads six keys. The parcel format carries six strings whose positions writeToParcel and the
 * Parcel constructor must agree on.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsShortModel implements Parcelable{

    long id;
    String name;
    String info_type_id;
    String category_id;
    String photo_t;
    String photo_s;
    String posted_time;


    //For Parcelable
    public static final Parcelable.Creator<NewsShortModel> CREATOR = new Parcelable.Creator<NewsShortModel>() {
        public NewsShortModel createFromParcel(Parcel in) {
            return new NewsShortModel(in);
        }

        public NewsShortModel[] newArray(int size) {
            return new NewsShortModel[size];
        }
    };


    public NewsShortModel(JSONObject obj) {
        // A JSONException from any missing or mistyped key is caught and printed. That field and
        // the ones after it stay at their defaults instead of the constructor throwing.
        try{
            this.id = obj.getLong("id");
            this.name = obj.getString("name");
            this.info_type_id = obj.getString("info_type_id");
            this.photo_t = obj.getString("photo_t");
            this.photo_s = obj.getString("photo_s");
            this.posted_time = obj.getString("posted_time");
        } catch (JSONException e ) {
            e.printStackTrace();
        }
    }


    /**
     * The int id widens into the long field.
     */
    public NewsShortModel(int id,
                     String info_type_id,
                     String category_id,
                     String name,
                     String photo_t,
                     String photo_s,
                     String posted_time) {
        this.id = id;
        this.info_type_id = info_type_id;
        this.category_id = category_id;
        this.name = name;
        this.photo_t = photo_t;
        this.photo_s = photo_s;
        this.posted_time = posted_time;
    }


    /**
     * Returns the long id boxed as a Long.
     */
    public Long getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getInfoTypeID() {
        return info_type_id;
    }

    public String getCategoryID() {
        return category_id;
    }

    public String getPhotoT() {
        return photo_t;
    }

    public String getPhotoS() {
        return photo_s;
    }

    public String getPostedTime() {
        return posted_time;
    }


    //For Parcelable
    public NewsShortModel(Parcel in) {
        // Six slots in writeToParcel's order. data[0] is the id as decimal text for
        // Long.parseLong, and a length other than six makes readStringArray throw.
        String[] data = new String[6];
        in.readStringArray(data);
        id = Long.parseLong(data[0]);
        name = data[1];
        info_type_id = data[2];
        photo_t = data[3];
        photo_s = data[4];
        posted_time = data[5];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // String.format with %d renders the id as decimal text, so 42 becomes "42" for the
        // reader's Long.parseLong.
        dest.writeStringArray(new String[] {
                String.format("%d", id),
                name,
                info_type_id,
                photo_t,
                photo_s,
                posted_time
        });
    }
}
