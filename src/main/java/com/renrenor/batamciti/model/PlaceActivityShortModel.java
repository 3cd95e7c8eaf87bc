/*
 * Holds the summary of a place activity: ids, names and two photo strings, read from JSON and
 * passed between Android components as a Parcelable. The JSON constructor and writeToParcel/Parcel
 * constructor pair cover the same six fields, so unlike the full model nothing is dropped by
 * parceling.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceActivityShortModel implements Parcelable {
    long id;
    long place_id;
    String place_name;
    String name;
    String photo_t;
    String photo_s;

    /**
     * JSON errors are printed and swallowed, so any field after a missing required key keeps its
     * default of 0 or null. Absent or null photo keys leave the photo fields null.
     */
    public PlaceActivityShortModel(JSONObject obj) {
        try {
            this.id = obj.getLong("id");
            this.place_id = obj.getLong("place_id");
            this.place_name = obj.getString("place_name");
            this.name = obj.getString("name");

            if (!obj.isNull("photo_t")) {
                this.photo_t = obj.getString("photo_t");
            }
            if (!obj.isNull("photo_s")) {
                this.photo_s = obj.getString("photo_s");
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

    public String getPhotoT() {
        return this.photo_t;
    }

    public String getPhotoS() {
        return this.photo_s;
    }
    public static final Parcelable.Creator<PlaceActivityShortModel> CREATOR = new Parcelable.Creator<PlaceActivityShortModel>() {
        public PlaceActivityShortModel createFromParcel(Parcel in) {
            return new PlaceActivityShortModel(in);
        }

        public PlaceActivityShortModel[] newArray(int size) {
            return new PlaceActivityShortModel[size];
        }
    };

    /**
     * Reads the six strings in the order writeToParcel wrote them. The ids are converted back with
     * Long.valueOf, for example "7" becomes 7L.
     */
    public PlaceActivityShortModel(Parcel in) {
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
        // This layout must match the Parcel constructor index by index. Null names or photos are
        // written as null entries and read back as null.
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
