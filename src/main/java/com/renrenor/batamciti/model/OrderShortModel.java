/*
 * Holds the summary of one order, with its name, type, photos, totals and check-in date, built
 * from a JSON object or restored from a Parcel through CREATOR. total_amount is parsed to float
 * from a JSON string, while ftotal_amount keeps that string as received. writeToParcel and the
 * Parcel constructor pass the ten fields as one string array in a fixed slot order.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderShortModel implements Parcelable
{
    long id;
    String name;
    String type;
    String photo_t;
    String photo_s;
    String currency_id;
    float total_amount;
    int total_guest;
    String ftotal_amount;
    String checkin_date;

    /**
     * All ten keys are required. A missing key ends the parse with a printed JSONException and
     * leaves the remaining fields at 0 or null. A non-numeric total_amount string throws
     * NumberFormatException instead, which this catch does not handle.
     */
    public OrderShortModel(JSONObject input)
    {
        try
        {
            this.id = input.getLong("id");
            this.name = input.getString("name");
            this.type = input.getString("type");
            this.photo_t = input.getString("photo_t");
            this.photo_s = input.getString("photo_s");
            this.currency_id = input.getString("currency_id");

            this.total_amount = Float.valueOf(input.getString("total_amount"));
            this.total_guest = input.getInt("total_guest");
            this.ftotal_amount = input.getString("ftotal_amount");
            this.checkin_date = input.getString("checkin_date");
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

    public String getName()
    {
        return this.name;
    }

    public String getType()
    {
        return this.type;
    }

    public String getPhotoT()
    {
        return this.photo_t;
    }

    public String getPhotoS()
    {
        return this.photo_s;
    }

    public String getCurrencyID()
    {
        return this.currency_id;
    }

    public float getTotalAmount()
    {
        return this.total_amount;
    }

    public int getTotalGuest()
    {
        return this.total_guest;
    }

    public String getFTotalAmount()
    {
        return this.ftotal_amount;
    }

    public String getCheckinDate()
    {
        return this.checkin_date;
    }

    public static final Parcelable.Creator<OrderShortModel> CREATOR = new Parcelable.Creator<OrderShortModel>() {
        @Override
        public OrderShortModel createFromParcel(Parcel in) {
            return new OrderShortModel(in);
        }

        @Override
        public OrderShortModel[] newArray(int size) {
            return new OrderShortModel[size];
        }
    };

    public OrderShortModel(Parcel in)
    {
        // There are ten slots, matching writeToParcel. The numeric slots 0, 6 and 7 are parsed
        // back; for example, "3" in slot 7 gives a total_guest of 3. These slots are never null,
        // because writeToParcel fills them with String.valueOf of primitives.
        String[] data = new String[10];
        in.readStringArray(data);
        this.id = Long.valueOf(data[0]);
        this.name = data[1];
        this.type = data[2];
        this.photo_t = data[3];
        this.photo_s = data[4];
        this.currency_id = data[5];
        this.total_amount = Float.valueOf(data[6]);
        this.total_guest = Integer.valueOf(data[7]);
        this.ftotal_amount = data[8];
        this.checkin_date = data[9];
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the indices in the Parcel constructor. describeContents
        // returns 0 because only strings are written, with no file descriptors.
        dest.writeStringArray(new String[]
            {
                String.valueOf(this.id),
                this.name,
                this.type,
                this.photo_t,
                this.photo_s,
                this.currency_id,
                String.valueOf(this.total_amount),
                String.valueOf(this.total_guest),
                this.ftotal_amount,
                this.checkin_date
            });
    }
}
