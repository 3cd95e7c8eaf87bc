/*
 * Holds one traveller attached to an order, with passport, personal and country details, read from
 * a JSON object or restored from a Parcel. Apart from id, every field keeps the raw string from
 * the JSON, so dates and country identifiers are neither parsed nor checked here. writeToParcel
 * and the Parcel constructor exchange a ten-slot string array whose order both must keep.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPaxModel implements Parcelable
{
    long id;
    String passport_no;
    String name;
    String gender;
    String dob;
    String passport_expiry;
    String nationality_id;
    String nationality_name;
    String issue_country_id;
    String issue_country_name;

    /**
     * Every key is required. The first missing one raises a JSONException, which is printed and
     * swallowed, leaving that field and all later ones null; id stays 0 if its own read is the one
     * that fails.
     */
    public OrderPaxModel(JSONObject input)
    {
        try
        {
            this.id = input.getLong("id");
            this.passport_no = input.getString("passport_no");
            this.name = input.getString("name");
            this.gender = input.getString("gender");
            this.dob = input.getString("dob");
            this.passport_expiry = input.getString("passport_expiry");
            this.nationality_id = input.getString("nationality_id");
            this.nationality_name = input.getString("nationality_name");
            this.issue_country_id = input.getString("issue_country_id");
            this.issue_country_name = input.getString("issue_country_name");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public Long getID()
    {
        return this.id;
    }

    public String getPassportNo()
    {
        return this.passport_no;
    }

    public String getName()
    {
        return this.name;
    }

    public String getGender()
    {
        return this.gender;
    }

    public String getDOB()
    {
        return this.dob;
    }

    public String getPassportExpiry()
    {
        return this.passport_expiry;
    }

    public String getNationalityID()
    {
        return this.nationality_id;
    }

    public String getNationalityName()
    {
        return this.nationality_name;
    }

    public String getIssueCountryID()
    {
        return this.issue_country_id;
    }

    public String getIssueCountryName()
    {
        return this.issue_country_name;
    }


    public static final Parcelable.Creator<OrderPaxModel> CREATOR = new Parcelable.Creator<OrderPaxModel>() {
        @Override
        public OrderPaxModel createFromParcel(Parcel in) {
            return new OrderPaxModel(in);
        }

        @Override
        public OrderPaxModel[] newArray(int size) {
            return new OrderPaxModel[size];
        }
    };

    public OrderPaxModel(Parcel in)
    {
        // Size ten matches the array from writeToParcel. Slot 0 holds id as decimal text, so "42"
        // becomes 42L through Long.valueOf, while slots 1 to 9 are copied as they are, including
        // nulls.
        String[] data = new String[10];
        in.readStringArray(data);
        this.id = Long.valueOf(data[0]);
        this.passport_no = data[1];
        this.name = data[2];
        this.gender = data[3];
        this.dob = data[4];
        this.passport_expiry = data[5];
        this.nationality_id = data[6];
        this.nationality_name = data[7];
        this.issue_country_id = data[8];
        this.issue_country_name = data[9];
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the slot indices that the Parcel constructor reads back, so a new
        // field has to be added at the same position in both arrays and the array size there
        // raised.
        dest.writeStringArray(new String[]
            {
                String.valueOf(this.id),
                this.passport_no,
                this.name,
                this.gender,
                this.dob,
                this.passport_expiry,
                this.nationality_id,
                this.nationality_name,
                this.issue_country_id,
                this.issue_country_name
            });
    }
}
