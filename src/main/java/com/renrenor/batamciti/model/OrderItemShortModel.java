/*
 * Holds one line item of an order, filled either from a JSON object or from a Parcel. The JSON
 * constructor reads each key once. Prices arrive as strings and are parsed to float, while the
 * f-prefixed strings are kept unchanged beside them. writeToParcel flattens all eleven fields into
 * one string array. The Parcel constructor, reached through CREATOR, reads that array back by
 * index, so both sides must agree on the order of the slots.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItemShortModel implements Parcelable
{
    long id;
    long item_id;
    String item_name;
    int qty;
    int duration;
    String age_group;
    String currency_id;
    float price;
    float price_amount;
    String fprice;
    String fprice_amount;

    /**
     * Fields are assigned in key order. A JSONException from a missing or mistyped required key
     * stops the assignments at that point and is only printed, so later fields keep their defaults
     * of 0 or null. A non-numeric price string throws NumberFormatException, which this catch does
     * not handle.
     */
    public OrderItemShortModel(JSONObject input)
    {
        try
        {
            this.id = input.getLong("id");
            this.item_id = input.getLong("item_id");
            this.item_name = input.getString("item_name");
            this.qty = input.getInt("qty");

            // isNull is true both for an absent key and for a JSON null; in either case duration
            // stays 0, and that 0 is what the Parcel later carries.
            if(!input.isNull("duration"))
            {
                this.duration = input.getInt("duration");
            }

            this.age_group = input.getString("age_group");
            this.currency_id = input.getString("currency_id");

            // The value is read as a string and then parsed, so "12.5" in the JSON gives 12.5f
            // here.
            this.price = Float.valueOf(input.getString("price"));
            this.price_amount = Float.valueOf(input.getString("price_amount"));

            this.fprice = input.getString("fprice");
            this.fprice_amount = input.getString("fprice_amount");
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

    public Long getItemID()
    {
        return this.item_id;
    }

    public String getItemName()
    {
        return this.item_name;
    }

    public int getQty()
    {
        return this.qty;
    }

    public int getDuration()
    {
        return this.duration;
    }

    public String getAgeGroup()
    {
        return this.age_group;
    }

    public String getCurrencyID()
    {
        return this.currency_id;
    }

    public float getPrice()
    {
        return this.price;
    }

    public float getPriceAmount()
    {
        return this.price_amount;
    }

    public String getFPrice()
    {
        return this.fprice;
    }

    public String getFPriceAmount()
    {
        return this.fprice_amount;
    }


    public static final Parcelable.Creator<OrderItemShortModel> CREATOR = new Parcelable.Creator<OrderItemShortModel>() {
        @Override
        public OrderItemShortModel createFromParcel(Parcel in) {
            return new OrderItemShortModel(in);
        }

        @Override
        public OrderItemShortModel[] newArray(int size) {
            return new OrderItemShortModel[size];
        }
    };

    public OrderItemShortModel(Parcel in)
    {
        // The array length must match the eleven entries that writeToParcel writes, and index i
        // here is slot i there; for example, slot 4 is duration and slot 7 is price.
        String[] data = new String[11];
        in.readStringArray(data);
        this.id = Long.valueOf(data[0]);
        this.item_id = Long.valueOf(data[1]);
        this.item_name = data[2];
        this.qty = Integer.valueOf(data[3]);
        this.duration = Integer.valueOf(data[4]);
        this.age_group = data[5];
        this.currency_id = data[6];
        this.price = Float.valueOf(data[7]);
        this.price_amount = Float.valueOf(data[8]);
        this.fprice = data[9];
        this.fprice_amount = data[10];
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Numbers go through String.valueOf, which for a float gives text that Float.valueOf reads
        // back to the same value. A null string such as item_name travels as a null entry and
        // comes back as null.
        dest.writeStringArray(new String[]
            {
                String.valueOf(this.id),
                String.valueOf(this.item_id),
                this.item_name,
                String.valueOf(this.qty),
                String.valueOf(this.duration),
                this.age_group,
                this.currency_id,
                String.valueOf(this.price),
                String.valueOf(this.price_amount),
                this.fprice,
                this.fprice_amount
            });
    }
}
