/*
 * Holds one review of a place, filled from a JSON object and passed between Android components as
 * a Parcel of nine strings. The JSON constructor reads every key strictly. When a JSONException
 * occurs, the fields from the failing key onward keep their defaults (null or zero).
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserReviewModel implements Parcelable {
    long id;
    long place_id;
    String place_name;
    String place_photo;
    float rating;
    String comment;
    String created_by;
    String status;
    String created_time;

    /**
     * The rating is read as text and parsed as a float. The other values are taken as they arrive.
     */
    public UserReviewModel(JSONObject obj) {
        try {
            this.id = obj.getLong("id");
            this.place_id = obj.getLong("place_id");
            this.place_name = obj.getString("place_name");
            this.place_photo = obj.getString("place_photo");
            this.rating = Float.parseFloat(obj.getString("rating"));
            this.comment = obj.getString("comment");
            this.created_by = obj.getString("created_by");
            this.status = obj.getString("status");
            this.created_time = obj.getString("created_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a boxed Long, so callers comparing two ids with == compare references rather than
     * values.
     */
    public Long getID() {
        return this.id;
    }

    public Long getPlaceID() {
        return this.place_id;
    }

    public String getPlaceName() {
        return this.place_name;
    }

    public String getPlacePhoto() {
        return this.place_photo;
    }

    public float getRating() {
        return this.rating;
    }

    public String getComment() {
        return this.comment;
    }

    public String getCreatedBy() {
        return this.created_by;
    }

    public String getStatus() {
        return this.status;
    }

    public String getCreatedTime() {
        return this.created_time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Entries 0 and 1 are parsed back into the two ids and entry 4 into the rating. The remaining
     * strings are stored exactly as written.
     */
    public UserReviewModel(Parcel in) {
        // Must match the nine entries written by writeToParcel
        String[] data = new String[9];
        in.readStringArray(data);
        this.id = Long.valueOf(data[0]);
        this.place_id = Long.valueOf(data[1]);
        this.place_name = data[2];
        this.place_photo = data[3];
        this.rating = Float.parseFloat(data[4]);
        this.comment = data[5];
        this.created_by = data[6];
        this.status = data[7];
        this.created_time = data[8];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field is written as text, with the numeric ones converted by String.format or
        // String.valueOf. The reader parses them back from the same positions.
        dest.writeStringArray(new String[]{
                String.format("%d", this.id),
                String.valueOf(this.place_id),
                this.place_name,
                this.place_photo,
                String.valueOf(this.rating),
                this.comment,
                this.created_by,
                this.status,
                this.created_time
        });
    }

    public static final Parcelable.Creator<UserReviewModel> CREATOR = new Parcelable.Creator<UserReviewModel>() {
        public UserReviewModel createFromParcel(Parcel in) {
            return new UserReviewModel(in);
        }

        public UserReviewModel[] newArray(int size) {
            return new UserReviewModel[size];
        }
    };
}
