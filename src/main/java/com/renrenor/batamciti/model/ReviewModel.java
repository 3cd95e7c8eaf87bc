/*
 * Holds one user review, parsed from a JSON object or rebuilt from a Parcel. id is a long and
 * rating a float; every other field is kept as text. writeToParcel stores all ten values as
 * strings in exactly the order the Parcel constructor reads them, so both sides must change
 * together.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewModel implements Parcelable {
    long id;
    String user_id;
    String user_name;
    String user_photo;
    String user_fb_id;
    float rating;
    String comment;
    String created_by;
    String status;
    String created_time;

    /**
     * Reads keys in order with getString, so all ten must be present. A missing key throws
     * JSONException, whose trace is printed, and that field plus every later one keep their
     * defaults. A non-numeric rating throws NumberFormatException, which is not caught here.
     */
    public ReviewModel(JSONObject obj) {
        try {
            id = obj.getLong("id");
            user_id = obj.getString("user_id");
            user_name = obj.getString("user_name");
            user_photo = obj.getString("user_photo");
            user_fb_id = obj.getString("user_fb_id");
            rating = Float.parseFloat(obj.getString("rating"));
            comment = obj.getString("comment");
            created_by = obj.getString("created_by");
            status = obj.getString("status");
            created_time = obj.getString("created_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a boxed Long made from the primitive field.
     */
    public Long getID() {
        return this.id;
    }

    public String getUserID() {
        return this.user_id;
    }

    public String getUserName() {
        return this.user_name;
    }

    public String getUserPhoto() {
        return this.user_photo;
    }

    public String getUserFbID() {
        return this.user_fb_id;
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

    public ReviewModel(Parcel in) {
        String[] data = new String[10];
        in.readStringArray(data);
        // Slot 0 is the %d text of the id, so parseLong reads it back.
        this.id = Long.parseLong(data[0]);
        this.user_id = data[1];
        this.user_name = data[2];
        this.user_photo = data[3];
        this.user_fb_id = data[4];
        // The rating slot holds six fraction digits: 4.5 is written as 4.500000, which parseFloat
        // turns back into 4.5.
        this.rating = Float.parseFloat(data[5]);
        this.comment = data[6];
        this.created_by = data[7];
        this.status = data[8];
        this.created_time = data[9];
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] {
            String.format("%d", this.id),
            this.user_id,
            this.user_name,
            this.user_photo,
            this.user_fb_id,
            // fixed locale so Float.parseFloat can read it back
            String.format(Locale.US, "%f", this.rating),
            this.comment,
            this.created_by,
            this.status,
            this.created_time
        });
    }

    /**
     * Android calls createFromParcel to rebuild a review; newArray only allocates.
     */
    public static final Parcelable.Creator<ReviewModel> CREATOR = new Parcelable.Creator<ReviewModel>() {
        public ReviewModel createFromParcel(Parcel in) {
            return new ReviewModel(in);
        }

        public ReviewModel[] newArray(int size) {
            return new ReviewModel[size];
        }
    };
}
