/*
 * Holds one activity at a place, read from a JSON object with its gallery models, and passed
 * between Android components as a Parcelable. Only id, place_id, place_name, name and the two
 * photo strings cross the parcel, as a six-string array. After unparceling, description, open-date
 * flag, dates and galleries are therefore at their defaults (0 or null).
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceActivityModel implements Parcelable {
    long id;
    long place_id;
    String place_name;
    String name;
    String photo_t;
    String photo_s;
    String description;
    int is_open_date;
    String start_date;
    String end_date;
    GalleryModel[] galleries;

    /**
     * JSON errors are printed and swallowed, so any field read after a missing required key stays
     * 0 or null, and galleries may remain null.
     */
    public PlaceActivityModel(JSONObject obj) {
        try {
            this.id = obj.getLong("id");
            this.place_id = obj.getLong("place_id");
            this.place_name = obj.getString("place_name");
            this.name = obj.getString("name");
            if (!obj.isNull("description")) {
                this.description = obj.getString("description");
            }
            this.is_open_date = obj.getInt("is_open_date");
            if (!obj.isNull("start_date")) {
                this.start_date = obj.getString("start_date");
            }
            if (!obj.isNull("end_date")) {
                this.end_date = obj.getString("end_date");
            }
            if (!obj.isNull("photo_t")) {
                this.photo_t = obj.getString("photo_t");
            }
            if (!obj.isNull("photo_s")) {
                this.photo_s = obj.getString("photo_s");
            }
            // The gallery array is sized to the JSON array, so an empty JSON array gives a
            // zero-length array. Each element becomes a GalleryModel in the same order.
            JSONArray jgalleries = obj.getJSONArray("galleries");
            this.galleries = new GalleryModel[jgalleries.length()];
            for (int i = 0; i < jgalleries.length(); i++) {
                JSONObject jgallery = jgalleries.getJSONObject(i);
                GalleryModel gallery = new GalleryModel(jgallery);
                this.galleries[i] = gallery;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getID() {
        return this.id;
    }

    public long getPlaceID() {
        return this.place_id;
    }

    public String getPlaceName() {
        return this.place_name;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public int getIsOpenDate() {
        return this.is_open_date;
    }

    public String getStartDate() {
        return this.start_date;
    }

    public String getEndDate() {
        return this.end_date;
    }

    public String getPhotoT() {
        return this.photo_t;
    }

    public String getPhotoS() {
        return this.photo_s;
    }

    /**
     * Returns the stored array itself, which is null after unparceling or after a parse failure
     * that came before the galleries.
     */
    public GalleryModel[] getGalleries() {
        return this.galleries;
    }

    public static final Parcelable.Creator<PlaceActivityModel> CREATOR = new Parcelable.Creator<PlaceActivityModel>() {
        public PlaceActivityModel createFromParcel(Parcel in) {
            return new PlaceActivityModel(in);
        }

        public PlaceActivityModel[] newArray(int size) {
            return new PlaceActivityModel[size];
        }
    };

    /**
     * The array has to hold exactly the six strings written by writeToParcel, in the same order.
     * Long.valueOf reverses the String.valueOf used on write, so an id of 42 travels as "42" and
     * comes back as 42L.
     */
    public PlaceActivityModel(Parcel in) {
        String[] data = new String[6];

        in.readStringArray(data);
        this.id = Long.valueOf(data[0]); // read the long val
        this.place_id = Long.valueOf(data[1]); // read the long val
        this.place_name = data[2];
        this.name = data[3];
        this.photo_t = data[4];
        this.photo_s = data[5];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here defines the index layout the Parcel constructor reads. Adding a field means
        // changing both methods and the array size of six together.
        dest.writeStringArray(new String[] {
                String.valueOf(this.id),
                String.valueOf(this.place_id),
                this.place_name,
                this.name,
                this.photo_t,
                this.photo_s
        });
    }
}
