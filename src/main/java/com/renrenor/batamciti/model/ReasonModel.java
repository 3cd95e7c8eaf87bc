/*
 * Holds a reason's numeric id and description, filled from a JSON object or from the two-slot
 * string Parcel that writeToParcel produces in id-then-description order.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReasonModel implements Parcelable {
    int id;
    String description;

    /**
     * On JSONException the trace is printed and any unread field keeps its default, 0 or null.
     */
    public ReasonModel(JSONObject obj) {
        try {
            id = obj.getInt("id");
            description = obj.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getID() {
        return this.id;
    }

    public String getDescription() {
        return this.description;
    }

    public ReasonModel(Parcel in) {
        String[] data = new String[2];
        in.readStringArray(data);
        // The id slot is always written with String.valueOf, so it parses back without a null
        // check.
        this.id = Integer.valueOf(data[0]);
        this.description = data[1];
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] {
                String.valueOf(this.id),
                this.description
        });
    }

    public static final Parcelable.Creator<ReasonModel> CREATOR = new Parcelable.Creator<ReasonModel>() {
        public ReasonModel createFromParcel(Parcel in) {
            return new ReasonModel(in);
        }

        public ReasonModel[] newArray(int size) {
            return new ReasonModel[size];
        }
    };
}
