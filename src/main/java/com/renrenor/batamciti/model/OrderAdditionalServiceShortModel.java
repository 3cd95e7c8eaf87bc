/*
 * Represents one additional service line of an existing order as the server returns it. Both the
 * unit price and the line total come with the data, in numeric and preformatted form, rather than
 * being computed here. It is built from a JSON object and can be parcelled as a nine-string array,
 * whose order writeToParcel and the Parcel constructor share.
 */
package com.renrenor.batamciti.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderAdditionalServiceShortModel implements Parcelable {

    long id;
    long additional_service_id;
    String additional_service_name;
    int qty;
    String currency_id;
    float price;
    float price_amount;
    String fprice;
    String fprice_amount;


    //For Parcelable
    public static final Parcelable.Creator<OrderAdditionalServiceShortModel> CREATOR = new Parcelable.Creator<OrderAdditionalServiceShortModel>() {
        public OrderAdditionalServiceShortModel createFromParcel(Parcel in) {
            return new OrderAdditionalServiceShortModel(in);
        }

        public OrderAdditionalServiceShortModel[] newArray(int size) {
            return new OrderAdditionalServiceShortModel[size];
        }
    };


    /**
     * A JSONException from a missing or mistyped key is caught and printed, leaving later fields
     * at their defaults. The prices are read as strings and converted with Float.valueOf, whose
     * NumberFormatException is not caught here and reaches the caller.
     */
    public OrderAdditionalServiceShortModel(JSONObject obj) {
        try{
            this.id = obj.getLong("id");
            this.additional_service_id = obj.getLong("additional_service_id");
            this.additional_service_name = obj.getString("additional_service_name");
            this.qty = obj.getInt("qty");
            this.currency_id = obj.getString("currency_id");
            this.price = Float.valueOf( obj.getString("price"));
            // price_amount is stored as sent, not recomputed from price and qty.
            this.price_amount = Float.valueOf( obj.getString("price_amount"));
            this.fprice = obj.getString("fprice");
            this.fprice_amount = obj.getString("fprice_amount");
        } catch (JSONException e ) {
            e.printStackTrace();
        }
    }


    /**
     * Both id getters box their long fields into Long.
     */
    public Long getID() { return id; }

    public Long getAdditionalServiceID() { return additional_service_id; }

    public String getAdditionalServiceName() {
        return additional_service_name;
    }

    public int getQty() {
        return qty;
    }

    public String getCurrencyID() {
        return currency_id;
    }

    public float getPrice() {
        return price;
    }

    public float getPriceAmount() {
        return price_amount;
    }

    public String getFPrice() {
        return fprice;
    }

    public String getFPriceAmount() {
        return fprice_amount;
    }


    //For Parcelable
    public OrderAdditionalServiceShortModel(Parcel in) {
        // Nine slots in writeToParcel's order. Indexes 0, 1 and 3 must parse as long, long and
        // int, and indexes 5 and 6 as float.
        String[] data = new String[9];
        in.readStringArray(data);
        id = Long.valueOf(data[0]);
        additional_service_id = Long.valueOf(data[1]);
        additional_service_name = data[2];
        qty = Integer.valueOf(data[3]);
        currency_id = data[4];
        price = Float.valueOf( data[5]);
        price_amount = Float.valueOf( data[6]);
        fprice = data[7];
        fprice_amount = data[8];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Numeric fields are written with String.valueOf so that the reader's valueOf calls
        // restore them; for example, qty 3 travels as "3" and price 12.5 as "12.5".
        dest.writeStringArray(new String[] {
                String.valueOf(id),
                String.valueOf(additional_service_id),
                additional_service_name,
                String.valueOf(qty),
                currency_id,
                String.valueOf(price),
                String.valueOf(price_amount),
                fprice,
                fprice_amount
        });
    }
}
