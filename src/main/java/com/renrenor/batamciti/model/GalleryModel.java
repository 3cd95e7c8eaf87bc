/*
 * Carries one gallery photo (thumbnail and small URLs plus a title), built from server JSON or
 * rebuilt from a Parcel so it can travel in Intent extras. writeToParcel packs the three fields
 * into one string array in a fixed order. The Parcel constructor, reached through CREATOR, unpacks
 * them in that same order.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryModel implements Parcelable {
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

    public GalleryModel(Parcel in) {
        // The array must have the length that writeToParcel wrote; readStringArray fills the given
        // array and fails when the lengths differ.
        String[] data = new String[3];
        in.readStringArray(data);
        photo_t = data[0];
        photo_s = data[1];
        title = data[2];
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // A null field is written as a null entry and comes back as null.
        dest.writeStringArray(new String[] { photo_t, photo_s, title });
    }

    public static final Parcelable.Creator<GalleryModel> CREATOR = new Parcelable.Creator<GalleryModel>() {
        public GalleryModel createFromParcel(Parcel in) {
            return new GalleryModel(in);
        }

        public GalleryModel[] newArray(int size) {
            return new GalleryModel[size];
        }
    };
}
